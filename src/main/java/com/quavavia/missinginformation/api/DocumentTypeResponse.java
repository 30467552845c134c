/*
 * Receives a document type from JSON together with its nested subtypes, and
 * ReferenceValuesResponse holds a list of these. Equality and hashing reach into the subtype list,
 * so two types are equal only when their subtypes match element by element in the same order.
 */
package com.quavavia.missinginformation.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public class DocumentTypeResponse {


    @SerializedName("documentTypeCode")
    private String code;

    @SerializedName("documentTypeOrdinal")
    private int ordinal;

    @SerializedName("documentTypeValue")
    private String value;

    /**
     * Stays null when the JSON has no "documentSubTypes" key, because the field has no
     * initializer.
     */
    @SerializedName("documentSubTypes")
    private List<DocumentSubtypeResponse> subTypes;

    public DocumentTypeResponse() {
    }

    public String getCode() {
        return code;
    }

    public int getOrdinal() {
        return ordinal;
    }

    /**
     * Returns the stored list itself, so changes made through it also change this object and its
     * hash.
     */
    public List<DocumentSubtypeResponse> getSubTypes() {
        return subTypes;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "DocumentTypeResponse(code=" + code + ", ordinal=" + ordinal + ", value=" + value + ", subtypes=" + subTypes + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DocumentTypeResponse)) return false;
        DocumentTypeResponse that = (DocumentTypeResponse) other;
        return Intrinsics.areEqual(code, that.code) && ordinal == that.ordinal && Intrinsics.areEqual(value, that.value) && Intrinsics.areEqual(subTypes, that.subTypes);
    }

    @Override
    public int hashCode() {
        int result = code != null ? code.hashCode() : 0;
        result = 31 * result + ordinal;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (subTypes != null ? subTypes.hashCode() : 0);
        return result;
    }

}
