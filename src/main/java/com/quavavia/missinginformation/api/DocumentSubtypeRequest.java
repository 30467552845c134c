/*
 * Carries a document subtype's code and name into a request; DocumentRequest embeds it under
 * "documentSubType", and both values are fixed at construction.
 */
package com.quavavia.missinginformation.api;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public class DocumentSubtypeRequest {


    @SerializedName("documentSubTypeCode")
    private final String code;

    @SerializedName("documentSubTypeName")
    private final String name;

    public DocumentSubtypeRequest(String code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public String toString() {
        return "DocumentSubtypeRequest(code=" + code + ", name=" + name + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DocumentSubtypeRequest)) return false;
        DocumentSubtypeRequest that = (DocumentSubtypeRequest) other;
        // Both code and name must match, with null equal only to null.
        return Intrinsics.areEqual(code, that.code) && Intrinsics.areEqual(name, that.name);
    }

    @Override
    public int hashCode() {
        // Same 31-based fold as the other request types; code "a" with a null name hashes to 97 *
        // 31 = 3007.
        int result = code != null ? code.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
