/*
 * Holds one assistor's account, agency, contact details and notes as an immutable value whose
 * seven fields are bound to prefixed JSON keys. The constructor rejects null for each field, and
 * equals, hashCode and toString all cover the same seven fields in the same order.
 */
package com.quavavia.missinginformation.api;

public final class Assistor {
  /**
   * The JSON key carries the assistor prefix that the Java field drops; the other six fields
   * follow the same pattern.
   */
  @com.google.gson.annotations.SerializedName("assistorAccountId")
  private final String accountId;

  @com.google.gson.annotations.SerializedName("assistorAgencyName")
  private final String agencyName;

  @com.google.gson.annotations.SerializedName("assistorEmail")
  private final String email;

  @com.google.gson.annotations.SerializedName("assistorFirstName")
  private final String firstName;

  @com.google.gson.annotations.SerializedName("assistorLastName")
  private final String lastName;

  @com.google.gson.annotations.SerializedName("assistorNotes")
  private final String notes;

  @com.google.gson.annotations.SerializedName("assistorPhone")
  private final String phone;

  public Assistor(
      final String assistorAccountId,
      final String assistorAgencyName,
      final String assistorEmail,
      final String assistorFirstName,
      final String assistorLastName,
      final String assistorNotes,
      final String assistorPhone) {

    // Each argument is passed to Intrinsics.checkNotNullParameter together with its own name before any field is assigned.
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(assistorAccountId, "assistorAccountId");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(assistorAgencyName, "assistorAgencyName");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(assistorEmail, "assistorEmail");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(assistorFirstName, "assistorFirstName");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(assistorLastName, "assistorLastName");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(assistorNotes, "assistorNotes");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(assistorPhone, "assistorPhone");

    // Fields are assigned only after all seven checks pass, so a null argument never leaves a
    // partly built object.
    this.accountId = assistorAccountId;
    this.agencyName = assistorAgencyName;
    this.email = assistorEmail;
    this.firstName = assistorFirstName;
    this.lastName = assistorLastName;
    this.notes = assistorNotes;
    this.phone = assistorPhone;
  }

  /**
   * The same instance returns true at once. Otherwise every one of the seven fields must match
   * through Intrinsics.areEqual.
   */
  @Override
  public boolean equals(final Object other) {
    // Reference identity returns at once; any other argument must be an Assistor, and instanceof
    // is false for null and for other types.
    if (this != other) {
      if (other instanceof Assistor) {
        Assistor that = (Assistor) other;
        if (kotlin.jvm.internal.Intrinsics.areEqual(this.accountId, that.accountId)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.agencyName, that.agencyName)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.email, that.email)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.firstName, that.firstName)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.lastName, that.lastName)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.notes, that.notes)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.phone, that.phone)) {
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
    // Each field's hash, or 0 for null, is added, and the running total is multiplied by 31 before
    // the next field, with int overflow wrapping. Example: if every field is null except phone
    // with hash 5, all the earlier steps give 0 and the result is 5. If only accountId has hash 1,
    // it is multiplied by 31 six times, giving 887503681.
    int result = (this.accountId != null ? this.accountId.hashCode() : 0) * 31;
    result = (result + (this.agencyName != null ? this.agencyName.hashCode() : 0)) * 31;
    result = (result + (this.email != null ? this.email.hashCode() : 0)) * 31;
    result = (result + (this.firstName != null ? this.firstName.hashCode() : 0)) * 31;
    result = (result + (this.lastName != null ? this.lastName.hashCode() : 0)) * 31;
    result = (result + (this.notes != null ? this.notes.hashCode() : 0)) * 31;
    return result + (this.phone != null ? this.phone.hashCode() : 0);
  }

  @Override
  public String toString() {
    // Labels use the JSON key names rather than the field names, and a null field prints as the
    // text null.
    return "Assistor(assistorAccountId="
      + this.accountId
      + ", assistorAgencyName="
      + this.agencyName
      + ", assistorEmail="
      + this.email
      + ", assistorFirstName="
      + this.firstName
      + ", assistorLastName="
      + this.lastName
      + ", assistorNotes="
      + this.notes
      + ", assistorPhone="
      + this.phone
      + ")";
  }
}
