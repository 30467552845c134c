/*
 * Builds the immutable payload sent as the "submissionData" part of submit in
 * MissingInformationApi, next to the uploaded file parts. It bundles the person's profile, device
 * data, a list of DocumentRequest entries, a language code, the submission time and the client
 * version. Equality and hashing cover all six fields and rely on the equals and hashCode of
 * UserProfile2 and DeviceData.
 */
package com.quavavia.missinginformation.api;

import com.google.gson.annotations.SerializedName;
import com.quavavia.missinginformation.model.UserProfile2;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public class SubmitDocumentRequest  {

    @SerializedName("person")
    private final UserProfile2 person;

    @SerializedName("device")
    private final DeviceData device;

    /**
     * Stored without copying, so the caller's list and this payload share one instance.
     */
    @SerializedName("document")
    private final List<DocumentRequest> document;

    /**
     * The Java name is languageCode, but the JSON key is "language".
     */
    @SerializedName("language")
    private final String languageCode;

    @SerializedName("submissionTime")
    private final String submissionTime;

    @SerializedName("clientVersion")
    private final String clientVersion;


    public SubmitDocumentRequest(UserProfile2 person, DeviceData device, List<DocumentRequest> document, String languageCode, String submissionTime, String clientVersion) {
        this.person = person;
        this.device = device;
        this.document = document;
        this.languageCode = languageCode;
        this.submissionTime = submissionTime;
        this.clientVersion = clientVersion;
    }


    @Override
    public String toString() {
        // The log label for submissionTime reads "submissionDate".
        return "SubmitDocumentRequest(person=" + person + ", device=" + device + ", document=" + document + ", languageCode=" + languageCode + ", submissionDate=" + submissionTime + ", clientVersion=" + clientVersion + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SubmitDocumentRequest)) return false;
        SubmitDocumentRequest that = (SubmitDocumentRequest) other;
        return Intrinsics.areEqual(person, that.person) && Intrinsics.areEqual(device, that.device) && Intrinsics.areEqual(document, that.document) && Intrinsics.areEqual(languageCode, that.languageCode) && Intrinsics.areEqual(submissionTime, that.submissionTime) && Intrinsics.areEqual(clientVersion, that.clientVersion);
    }

    @Override
    public int hashCode() {
        // Six fields are folded with 31 in declaration order; with only languageCode set to "a",
        // the result is 97 * 31 * 31 = 93217.
        int result = person != null ? person.hashCode() : 0;
        result = 31 * result + (device != null ? device.hashCode() : 0);
        result = 31 * result + (document != null ? document.hashCode() : 0);
        result = 31 * result + (languageCode != null ? languageCode.hashCode() : 0);
        result = 31 * result + (submissionTime != null ? submissionTime.hashCode() : 0);
        result = 31 * result + (clientVersion != null ? clientVersion.hashCode() : 0);
        return result;
    }
}
