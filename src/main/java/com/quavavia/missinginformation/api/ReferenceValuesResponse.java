/*
 * Holds the reference data that the reference call in MissingInformationApi returns for a
 * language: document types with their subtypes, display texts and FAQs. Each list arrives from
 * JSON, and the getters hand back those same list objects. Equality compares all three lists
 * element by element, which cascades into each element type's own equals.
 */
package com.quavavia.missinginformation.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public class ReferenceValuesResponse {


    /**
     * Any of the three lists is null when its key is missing from the JSON, since no field has an
     * initializer.
     */
    @SerializedName("documentTypes")
    private List<DocumentTypeResponse> documentTypes;

    @SerializedName("displayTexts")
    private List<DisplayTextResponse> displayTexts;

    @SerializedName("faqs")
    private List<FaqsResponse> faqs;

    public ReferenceValuesResponse() {
    }

    public List<DocumentTypeResponse> getDocumentTypes() {
        return documentTypes;
    }

    public List<FaqsResponse> getFaqs() {
        return faqs;
    }

    public List<DisplayTextResponse> getDisplayTexts() {
        return displayTexts;
    }

    @Override
    public String toString() {
        // The log shows the display texts under the label "strings", not "displayTexts".
        return "ReferenceValuesResponse(documentTypes=" + documentTypes + ", strings=" + displayTexts + ", faqs=" + faqs + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ReferenceValuesResponse)) return false;
        ReferenceValuesResponse that = (ReferenceValuesResponse) other;
        return Intrinsics.areEqual(documentTypes, that.documentTypes)
            && Intrinsics.areEqual(displayTexts, that.displayTexts)
            && Intrinsics.areEqual(faqs, that.faqs);
    }

    @Override
    public int hashCode() {
        int result = documentTypes != null ? documentTypes.hashCode() : 0;
        result = 31 * result + (displayTexts != null ? displayTexts.hashCode() : 0);
        result = 31 * result + (faqs != null ? faqs.hashCode() : 0);
        return result;
    }

}
