/*
 * Receives the server's reply to postSubmission, made up of a response code, message, description
 * and submission id, filled by Gson through the empty constructor. Getters expose the response
 * code and submission id, and all four fields take part in toString, equals and hashCode.
 */
package com.quavavia.missinginformation.api;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public class SubmissionResponse {


    /**
     * A string, so a missing key leaves it null rather than any default code.
     */
    @SerializedName("responseCode")
    private String responseCode;

    @SerializedName("message")
    private String message;

    @SerializedName("description")
    private String description;

    @SerializedName("submissionId")
    private String submissionId;

    public SubmissionResponse() {
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getSubmissionId() {
        return submissionId;
    }

    @Override
    public String toString() {
        return "SubmissionResponse(responseCode=" + responseCode + ", message=" + message + ", description=" + description + ", submissionId=" + submissionId + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SubmissionResponse)) return false;
        SubmissionResponse that = (SubmissionResponse) other;
        // Two replies with the same code and id but different message text are unequal.
        return Intrinsics.areEqual(responseCode, that.responseCode) && Intrinsics.areEqual(message, that.message) && Intrinsics.areEqual(description, that.description) && Intrinsics.areEqual(submissionId, that.submissionId);
    }

    @Override
    public int hashCode() {
        // Four-field fold: for hashes r, m, d and s the result is ((r * 31 + m) * 31 + d) * 31 +
        // s.
        int result = responseCode != null ? responseCode.hashCode() : 0;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (submissionId != null ? submissionId.hashCode() : 0);
        return result;
    }

}
