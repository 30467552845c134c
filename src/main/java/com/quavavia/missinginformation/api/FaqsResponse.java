/*
 * Receives one FAQ entry from JSON, a key with its question and answer text;
 * ReferenceValuesResponse carries a list of them under "faqs". The fields have getters only and
 * are set by Gson through the empty constructor.
 */
package com.quavavia.missinginformation.api;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public class FaqsResponse {


    @SerializedName("faqKey")
    private String key;

    @SerializedName("faqQuestionValue")
    private String question;

    @SerializedName("faqAnswerValue")
    private String answer;

    public FaqsResponse() {
    }

    public String getAnswer() {
        return answer;
    }

    public String getKey() {
        return key;
    }

    public String getQuestion() {
        return question;
    }

    @Override
    public String toString() {
        return "FaqsResponse(key=" + key + ", question=" + question + ", answer=" + answer + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FaqsResponse)) return false;
        FaqsResponse that = (FaqsResponse) other;
        // Entries match only when key, question and answer all match, so two entries that share a
        // key but differ in text are unequal.
        return Intrinsics.areEqual(key, that.key) && Intrinsics.areEqual(question, that.question) && Intrinsics.areEqual(answer, that.answer);
    }

    @Override
    public int hashCode() {
        // Three-field fold: for hashes k, q and a the result is (k * 31 + q) * 31 + a, wrapping on
        // int overflow.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (question != null ? question.hashCode() : 0);
        result = 31 * result + (answer != null ? answer.hashCode() : 0);
        return result;
    }

}
