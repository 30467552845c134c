package com.quavavia.missinginformation.api;

public final class Assistor {
  /**
   * The annotation values differ from the field names. toString prints the annotation names, not
   * the field names.
   */
  @c.d.c.x.c_2("assistorAccountId")
  private final String accountId;

  @c.d.c.x.c_2("assistorAgencyName")
  private final String agencyName;

  @c.d.c.x.c_2("assistorEmail")
  private final String email;

  @c.d.c.x.c_2("assistorFirstName")
  private final String firstName;

  @c.d.c.x.c_2("assistorLastName")
  private final String lastName;

  @c.d.c.x.c_2("assistorNotes")
  private final String notes;

  @c.d.c.x.c_2("assistorPhone")
  private final String phone;

  public Assistor(
      final String assistorAccountId,
      final String assistorAgencyName,
      final String assistorEmail,
      final String assistorFirstName,
      final String assistorLastName,
      final String assistorNotes,
      final String assistorPhone) {

    // Each argument is passed to j_2.c together with its own name before any field is assigned.
    f.d0.d.j_2.c(assistorAccountId, "assistorAccountId");
    f.d0.d.j_2.c(assistorAgencyName, "assistorAgencyName");
    f.d0.d.j_2.c(assistorEmail, "assistorEmail");
    f.d0.d.j_2.c(assistorFirstName, "assistorFirstName");
    f.d0.d.j_2.c(assistorLastName, "assistorLastName");
    f.d0.d.j_2.c(assistorNotes, "assistorNotes");
    f.d0.d.j_2.c(assistorPhone, "assistorPhone");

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
   * through j_2.a.
   */
  @Override
  public boolean equals(final Object other) {
    if (this != other) {
      if (other instanceof Assistor) {
        Assistor that = (Assistor) other;
        if (f.d0.d.j_2.a(this.accountId, that.accountId)
                && f.d0.d.j_2.a(this.agencyName, that.agencyName)
                && f.d0.d.j_2.a(this.email, that.email)
                && f.d0.d.j_2.a(this.firstName, that.firstName)
                && f.d0.d.j_2.a(this.lastName, that.lastName)
                && f.d0.d.j_2.a(this.notes, that.notes)
                && f.d0.d.j_2.a(this.phone, that.phone)) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  /**
   * With 31 folding: ((((((h1*31+h2)*31+h3)*31+h4)*31+h5)*31+h6)*31+h7). A null field counts as 0
   * and int overflow wraps. Keep the fields in step with equals.
   */
  @Override
  public int hashCode() {
    int result = (this.accountId != null ? this.accountId.hashCode() : 0) * 31;
    result = (result + (this.agencyName != null ? this.agencyName.hashCode() : 0)) * 31;
    result = (result + (this.email != null ? this.email.hashCode() : 0)) * 31;
    result = (result + (this.firstName != null ? this.firstName.hashCode() : 0)) * 31;
    result = (result + (this.lastName != null ? this.lastName.hashCode() : 0)) * 31;
    result = (result + (this.notes != null ? this.notes.hashCode() : 0)) * 31;
    return result + (this.phone != null ? this.phone.hashCode() : 0);
  }

  /**
   * Prints every field, including email, phone and notes.
   */
  @Override
  public String toString() {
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
