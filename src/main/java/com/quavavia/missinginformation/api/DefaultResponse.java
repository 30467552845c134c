/*
 * Holds a server reply's description, numeric response code, message and an optional person
 * profile, all filled from JSON. Getters expose the first three, and equality covers all four.
 */
package com.quavavia.missinginformation.api;

import com.quavavia.missinginformation.model.UserProfile2;

public final class DefaultResponse {
  @com.google.gson.annotations.SerializedName("description")
  private String description;

  /**
   * A primitive int, so a missing responseCode key leaves it at 0 rather than null.
   */
  @com.google.gson.annotations.SerializedName("responseCode")
  private int responseCode;

  @com.google.gson.annotations.SerializedName("message")
  private String message;

  @com.google.gson.annotations.SerializedName("person")
  private UserProfile2 person;

  public final String getDescription() {
    return this.description;
  }

  public final String getMessage() {
    return this.message;
  }

  public final int getResponseCode() {
    return this.responseCode;
  }

  @Override
  public boolean equals(final Object other) {
    if (this != other) {
      if (other instanceof DefaultResponse) {
        DefaultResponse that = (DefaultResponse) other;
        // responseCode is compared with == because it is a primitive; the object fields go through
        // Intrinsics.areEqual, which treats two nulls as equal.
        if (kotlin.jvm.internal.Intrinsics.areEqual(this.description, that.description)
                && this.responseCode == that.responseCode
                && kotlin.jvm.internal.Intrinsics.areEqual(this.message, that.message)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.person, that.person)) {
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
    // responseCode is added directly into the chain. With every object field null and responseCode
    // 200, (0*31+200)*31 = 6200, then 6200*31 = 192200, and adding 0 for person returns 192200.
    int result = ((this.description != null ? this.description.hashCode() : 0) * 31 + this.responseCode) * 31;
    result = (result + (this.message != null ? this.message.hashCode() : 0)) * 31;
    return result + (this.person != null ? this.person.hashCode() : 0);
  }

  @Override
  public String toString() {
    return "DefaultResponse(description="
      + this.description
      + ", responseCode="
      + this.responseCode
      + ", message="
      + this.message
      + ", person="
      + this.person
      + ")";
  }
}
