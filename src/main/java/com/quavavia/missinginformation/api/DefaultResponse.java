package com.quavavia.missinginformation.api;

import com.quavavia.missinginformation.model.UserProfile2;

/**
 * responseCode defaults to 0 when never set. person has no getter, but it still counts in equals,
 * hashCode and toString.
 */
public final class DefaultResponse {
  @c.d.c.x.c_2("description")
  private String description;

  @c.d.c.x.c_2("responseCode")
  private int responseCode;

  @c.d.c.x.c_2("message")
  private String message;

  @c.d.c.x.c_2("person")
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
        if (f.d0.d.j_2.a(this.description, that.description)
                && this.responseCode == that.responseCode
                && f.d0.d.j_2.a(this.message, that.message)
                && f.d0.d.j_2.a(this.person, that.person)) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  /**
   * With a null description and responseCode 200, the first step gives (0*31+200)*31 = 6200 before
   * message is added.
   */
  @Override
  public int hashCode() {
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
