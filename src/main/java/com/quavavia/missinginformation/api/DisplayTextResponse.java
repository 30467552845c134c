/*
 * Holds one key/value text pair read from JSON, with the JSON names mapped onto its fields;
 * ReferenceValuesResponse carries a list of these under "displayTexts".
 */
package com.quavavia.missinginformation.api;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public class DisplayTextResponse {
    @SerializedName("displayTextKey")
    private String key;
    @SerializedName("displayTextValue")
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "DisplayTextResponse(key=" + key + ", value=" + value + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DisplayTextResponse)) return false;
        DisplayTextResponse that = (DisplayTextResponse) other;
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so keys
        // missing from the JSON still compare without error.
        return Intrinsics.areEqual(key, that.key) && Intrinsics.areEqual(value, that.value);
    }

    @Override
    public int hashCode() {
        // A null field adds 0; for key "a" (hash 97) and a null value the result is 97 * 31 =
        // 3007.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

}
