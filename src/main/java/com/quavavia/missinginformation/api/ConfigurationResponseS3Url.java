/*
 * Holds a URL and a submission id read from JSON, compared and hashed by both values.
 */
package com.quavavia.missinginformation.api;

public final class ConfigurationResponseS3Url {
  @com.google.gson.annotations.SerializedName("url")
  private String url;

  @com.google.gson.annotations.SerializedName("submissionId")
  private String submissionId;

  /**
   * Null when submissionId was missing from the response, since neither field is given a value
   * here.
   */
  public final String getSubmissionId() {
    return this.submissionId;
  }

  public final String getUrl() {
    return this.url;
  }

  @Override
  public boolean equals(final Object other) {
    if (this != other) {
      if (other instanceof ConfigurationResponseS3Url) {
        ConfigurationResponseS3Url that = (ConfigurationResponseS3Url) other;
        if (kotlin.jvm.internal.Intrinsics.areEqual(this.url, that.url)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.submissionId, that.submissionId)) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  @Override
  public int hashCode() {
    // The url hash times 31 plus the submissionId hash, with null as 0. Both null gives 0; url
    // hash 2 with id hash 3 gives 65.
    int result = (this.url != null ? this.url.hashCode() : 0) * 31;
    return result + (this.submissionId != null ? this.submissionId.hashCode() : 0);
  }

  @Override
  public String toString() {
    return "ConfigurationResponseS3URL(url="
        + this.url
        + ", submissionId="
      + this.submissionId
      + ")";
  }
}
