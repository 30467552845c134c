/*
 * Receives one document subtype from JSON, made up of a code, an ordinal and a display value,
 * filled by Gson through the empty constructor since there are no setters. DocumentTypeResponse
 * holds a list of these.
 */
package com.quavavia.missinginformation.api;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public class DocumentSubtypeResponse {


    @SerializedName("documentSubTypeCode")
    private String code;

    /**
     * A primitive, so it stays 0 when the JSON omits the key and can never be null.
     */
    @SerializedName("documentSubTypeOrdinal")
    private int ordinal;

    @SerializedName("documentSubTypeValue")
    private String value;

    public DocumentSubtypeResponse() {

    }

    public String getCode() {
        return code;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "DocumentSubtypeResponse(code=" + code + ", ordinal=" + ordinal + ", value=" + value + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DocumentSubtypeResponse)) return false;
        DocumentSubtypeResponse that = (DocumentSubtypeResponse) other;
        return Intrinsics.areEqual(code, that.code) && ordinal == that.ordinal && Intrinsics.areEqual(value, that.value);
    }

    @Override
    public int hashCode() {
        int result = code != null ? code.hashCode() : 0;
        // The ordinal is added as is; code "a", ordinal 2 and a null value give (97 * 31 + 2) * 31
        // = 93279.
        result = 31 * result + ordinal;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

}
