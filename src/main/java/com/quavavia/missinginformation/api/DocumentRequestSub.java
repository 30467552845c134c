/*
 * Wraps only the capture mode of a document; SubmissionRequest sends a list of these under
 * "document", whereas DocumentRequest also carries a type and subtype.
 */
package com.quavavia.missinginformation.api;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public class DocumentRequestSub  {


    @SerializedName("modeOfDocumentCapture")
    private final String modeOfDocumentCapture;

    public DocumentRequestSub(String modeOfDocumentCapture) {
        this.modeOfDocumentCapture = modeOfDocumentCapture;
    }

    @Override
    public String toString() {
        return "DocumentRequestSub(modeOfDocumentCapture=" + modeOfDocumentCapture + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DocumentRequestSub)) return false;
        DocumentRequestSub that = (DocumentRequestSub) other;
        return Intrinsics.areEqual(modeOfDocumentCapture, that.modeOfDocumentCapture);
    }

    @Override
    public int hashCode() {
        // With a single field the hash is just that string's hash, or 0 when it is null.
        return modeOfDocumentCapture != null ? modeOfDocumentCapture.hashCode() : 0;
    }
}
