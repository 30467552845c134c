/*
 * Builds one immutable document entry for the upload payload, pairing a document type and subtype
 * with the capture mode; SubmitDocumentRequest sends a list of these under "document". Equality
 * and hashing cover all three fields, so two entries built from equal parts match.
 */
package com.quavavia.missinginformation.api;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public class DocumentRequest {


    @SerializedName("documentType")
    private final DocumentTypeRequest documentType;

    /**
     * Sent under "documentSubType" with a capital T, though the Java field spells it in lowercase.
     */
    @SerializedName("documentSubType")
    private final DocumentSubtypeRequest documentSubtype;

    @SerializedName("modeOfDocumentCapture")
    private final String modeOfDocumentCapture;

    public DocumentRequest(DocumentTypeRequest documentType, DocumentSubtypeRequest documentSubtype, String modeOfDocumentCapture) {
        this.documentType = documentType;
        this.documentSubtype = documentSubtype;
        this.modeOfDocumentCapture = modeOfDocumentCapture;
    }
    @Override
    public String toString() {
        return "DocumentRequest(documentType=" + documentType + ", documentSubtype=" + documentSubtype + ", modeOfDocumentCapture=" + modeOfDocumentCapture + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DocumentRequest)) return false;
        DocumentRequest that = (DocumentRequest) other;
        // Delegates to DocumentTypeRequest and DocumentSubtypeRequest equals, each of which
        // compares code and name with null matching only null.
        return Intrinsics.areEqual(documentType, that.documentType) && Intrinsics.areEqual(documentSubtype, that.documentSubtype) && Intrinsics.areEqual(modeOfDocumentCapture, that.modeOfDocumentCapture);
    }

    @Override
    public int hashCode() {
        // Fields fold in declaration order with multiplier 31, so each earlier field's hash is
        // multiplied by 31 once more for every later field, wrapping on int overflow.
        int result = documentType != null ? documentType.hashCode() : 0;
        result = 31 * result + (documentSubtype != null ? documentSubtype.hashCode() : 0);
        result = 31 * result + (modeOfDocumentCapture != null ? modeOfDocumentCapture.hashCode() : 0);
        return result;
    }
}
