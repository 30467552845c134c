/*
 * Builds the immutable payload sent as the "assistorSubmissionData" part of postSubmission in
 * MissingInformationApi. All seven values are fixed at construction, and there are no getters. Its
 * documents are DocumentRequestSub entries, which carry only a capture mode. Equality and hashing
 * depend on the equals and hashCode that Assistor, AssistorClient and DeviceData define.
 */
package com.quavavia.missinginformation.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public class SubmissionRequest {


    @SerializedName("assistor")
    private final Assistor assistor;
    @SerializedName("assistorClient")
    private final AssistorClient assistorClient;

    @SerializedName("clientVersion")
    private final String clientVersion;
    @SerializedName("device")
    private final DeviceData device;
    /**
     * The list reference is stored as given, so later changes to the caller's list show up in the
     * payload and in this object's hash.
     */
    @SerializedName("document")
    private final List<DocumentRequestSub> document;
    @SerializedName("submissionId")
    private final String submissionId;
    /**
     * Kept as a plain string; no time format is checked here.
     */
    @SerializedName("submissionTime")
    private final String submissionTime;

    /**
     * Arguments follow the field order, and none of them is checked for null.
     */
    public SubmissionRequest(
            Assistor assistor,
            AssistorClient assistorClient,
            String clientVersion,
            DeviceData device,
            List<DocumentRequestSub> document,
            String submissionId,
            String submissionTime
            ) {
        this.assistor = assistor;
        this.assistorClient = assistorClient;
        this.clientVersion = clientVersion;
        this.device = device;
        this.document = document;
        this.submissionId = submissionId;
        this.submissionTime = submissionTime;
    }


    @Override
    public String toString() {
        return "SubmissionRequest(assistor=" + assistor + ", assistorClient=" + assistorClient + ", clientVersion=" + clientVersion + ", device=" + device + ", document=" + document + ", submissionId=" + submissionId + ", submissionTime=" + submissionTime + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SubmissionRequest)) return false;
        SubmissionRequest that = (SubmissionRequest) other;
        // Returns false at the first differing field, comparing in declaration order.
        return Intrinsics.areEqual(assistor, that.assistor)
            && Intrinsics.areEqual(assistorClient, that.assistorClient)
            && Intrinsics.areEqual(clientVersion, that.clientVersion)
            && Intrinsics.areEqual(device, that.device)
            && Intrinsics.areEqual(document, that.document)
            && Intrinsics.areEqual(submissionId, that.submissionId)
            && Intrinsics.areEqual(submissionTime, that.submissionTime);
    }

    @Override
    public int hashCode() {
        // Seven fields are folded with 31, so the assistor's hash ends up multiplied by 31 to the
        // sixth power, wrapping on int overflow.
        int result = assistor != null ? assistor.hashCode() : 0;
        result = 31 * result + (assistorClient != null ? assistorClient.hashCode() : 0);
        result = 31 * result + (clientVersion != null ? clientVersion.hashCode() : 0);
        result = 31 * result + (device != null ? device.hashCode() : 0);
        result = 31 * result + (document != null ? document.hashCode() : 0);
        result = 31 * result + (submissionId != null ? submissionId.hashCode() : 0);
        result = 31 * result + (submissionTime != null ? submissionTime.hashCode() : 0);
        return result;
    }

}
