/*
 * Carries a document type's code and name into a request; DocumentRequest places it under
 * "documentType". Equality and hashing follow the same null-safe pattern as
 * DocumentSubtypeRequest.
 */
package com.quavavia.missinginformation.api;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public class DocumentTypeRequest  {


    @SerializedName("documentTypeCode")
    private final String code;

    @SerializedName("documentTypeName")
    private final String name;

    public DocumentTypeRequest(String code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public String toString() {
        return "DocumentTypeRequest(code=" + code + ", name=" + name + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DocumentTypeRequest)) return false;
        DocumentTypeRequest that = (DocumentTypeRequest) other;
        // A null code or name matches only a null on the other side.
        return Intrinsics.areEqual(code, that.code) && Intrinsics.areEqual(name, that.name);
    }

    @Override
    public int hashCode() {
        // Null fields count as 0, so an instance with both fields null hashes to 0.
        int result = code != null ? code.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
