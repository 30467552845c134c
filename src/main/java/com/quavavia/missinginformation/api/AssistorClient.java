/*
 * Carries a client's account id, date of birth and name as an immutable value under
 * client-prefixed JSON keys, with equality, hashing and text output all built from the same four
 * fields.
 */
package com.quavavia.missinginformation.api;

public final class AssistorClient {
  @com.google.gson.annotations.SerializedName("clientAccountId")
  private final String accountId;

  /**
   * The date of birth is kept as the string it was given; nothing here parses it or checks its
   * format.
   */
  @com.google.gson.annotations.SerializedName("clientDob")
  private final String dob;

  @com.google.gson.annotations.SerializedName("clientFirstName")
  private final String firstName;

  @com.google.gson.annotations.SerializedName("clientLastName")
  private final String lastName;

  public AssistorClient(
      final String clientAccountId,
      final String clientDob,
      final String clientFirstName,
      final String clientLastName) {

    // Each argument is checked through Intrinsics.checkNotNullParameter under its parameter name before assignment.
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(clientAccountId, "clientAccountId");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(clientDob, "clientDob");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(clientFirstName, "clientFirstName");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(clientLastName, "clientLastName");

    this.accountId = clientAccountId;
    this.dob = clientDob;
    this.firstName = clientFirstName;
    this.lastName = clientLastName;
  }

  /**
   * Two instances are equal only when all four fields match through Intrinsics.areEqual.
   */
  @Override
  public boolean equals(final Object other) {
    // The same reference returns true; otherwise a null or non-AssistorClient argument fails the
    // instanceof test and returns false.
    if (this != other) {
      if (other instanceof AssistorClient) {
        final AssistorClient that = (AssistorClient) other;
        if (kotlin.jvm.internal.Intrinsics.areEqual(this.accountId, that.accountId)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.dob, that.dob)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.firstName, that.firstName)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.lastName, that.lastName)) {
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
    // Fields fold in order as ((a*31 + b)*31 + c)*31 + d, with null counting as 0. For example,
    // hashes 1, 2, 3 and 4 give ((31+2)*31+3)*31+4 = 31810.
    int result = (this.accountId != null ? this.accountId.hashCode() : 0) * 31;
    result = (result + (this.dob != null ? this.dob.hashCode() : 0)) * 31;
    result = (result + (this.firstName != null ? this.firstName.hashCode() : 0)) * 31;
    return result + (this.lastName != null ? this.lastName.hashCode() : 0);
  }

  @Override
  public String toString() {
    // Labels use the JSON key names, not the field names.
    return "AssistorClient(clientAccountId="
      + this.accountId
      + ", clientDob="
      + this.dob
        + ", clientFirstName="
      + this.firstName
        + ", clientLastName="
      + this.lastName
      + ")";
  }
}
