/*
 * Holds the progress of a multi-step login form as one immutable LoginState in a static field,
 * replacing it on every update. The setters go through copyWithDefaults, whose bit mask chooses
 * which fields keep their current values and which take the new arguments. As a result, each
 * setter changes only its own group of fields. reset and the initial value both build a state with
 * step 1 and every other field null.
 */
package com.quavavia.missinginformation.common;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LoginStateStore {
    /**
     * Single shared instance; because the state is static, every caller sees the same values.
     */
    public static final LoginStateStore instance = new LoginStateStore();
    /**
     * Mask 511 sets all nine bits, so the 0 passed for step is replaced by the default 1 and every
     * string is null.
     */
    private static LoginState state = new LoginState(0, null, null, null, null, null, null, null, null, 511, null);

    private LoginStateStore() {
    }

    public final LoginState getState() {
        return state;
    }

    public final void reset() {
        state = new LoginState(0, null, null, null, null, null, null, null, null, 511, null);
    }

    public final void setStep(int step) {
        // Mask 510 sets bits 1 to 8, so every string field is kept and only step takes the new
        // value. For example, a step-1 state with firstName set becomes step 3 with the same
        // firstName.
        state = LoginState.copyWithDefaults(state, step, null, null, null, null, null, null, null, null, 510, null);
    }

    public final void setPersonalInfo(String firstName, String lastName, String email) {
        Intrinsics.checkNotNullParameter(firstName, "firstName");
        Intrinsics.checkNotNullParameter(lastName, "lastName");
        Intrinsics.checkNotNullParameter(email, "email");
        // Mask 497 is 256+128+64+32+16+1. That keeps step, dateOfBirth, accountId, ssn, hixId and
        // cin, while firstName, lastName and email take the new values.
        state = LoginState.copyWithDefaults(state, 0, firstName, lastName, email, null, null, null, null, null, 497, null);
    }

    public final void setAccountInfo(String dateOfBirth, String accountId, String ssn, String hixId, String cin) {
        Intrinsics.checkNotNullParameter(dateOfBirth, "dateOfBirth");
        Intrinsics.checkNotNullParameter(accountId, "accountId");
        Intrinsics.checkNotNullParameter(ssn, "ssn");
        Intrinsics.checkNotNullParameter(hixId, "hixId");
        Intrinsics.checkNotNullParameter(cin, "cin");
        // Mask 15 sets bits 0 to 3, keeping step, firstName, lastName and email and replacing the
        // five account fields.
        state = LoginState.copyWithDefaults(state, 0, null, null, null, dateOfBirth, accountId, ssn, hixId, cin, 15, null);
    }

    /**
     * Immutable value of all nine login form fields; toString, equals and hashCode each cover all
     * nine.
     */
    public static final class LoginState {
        private final String accountId;
        private final String cin;
        private final String dateOfBirth;
        private final String email;
        private final String firstName;
        private final String hixId;
        private final String lastName;
        private final String ssn;
        private final int step;

        /**
         * Gives step 1 with all strings null, the same as the store's initial state.
         */
        public LoginState() {
            this(0, null, null, null, null, null, null, null, null, 511, null);
        }

        public LoginState(int step2, String firstName2, String lastName2, String email2, String dateOfBirth2, String accountId2, String ssn2, String hixId2, String cin2) {
            this.step = step2;
            this.firstName = firstName2;
            this.lastName = lastName2;
            this.email = email2;
            this.dateOfBirth = dateOfBirth2;
            this.accountId = accountId2;
            this.ssn = ssn2;
            this.hixId = hixId2;
            this.cin = cin2;
        }

        // Each set bit of mask replaces the matching argument with its default (step 1, others null).
        public LoginState(int step2, String firstName2, String lastName2, String email2, String dateOfBirth2, String accountId2, String ssn2, String hixId2, String cin2, int mask, DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? 1 : step2, (mask & 2) != 0 ? null : firstName2, (mask & 4) != 0 ? null : lastName2, (mask & 8) != 0 ? null : email2, (mask & 16) != 0 ? null : dateOfBirth2, (mask & 32) != 0 ? null : accountId2, (mask & 64) != 0 ? null : ssn2, (mask & 128) != 0 ? null : hixId2, (mask & 256) != 0 ? null : cin2);
        }

        // Each set bit of mask keeps the matching value of the given state.
        public static LoginState copyWithDefaults(LoginState loginState, int step2, String firstName2, String lastName2, String email2, String dateOfBirth2, String accountId2, String ssn2, String hixId2, String cin2, int mask, Object unused) {
            // The bits follow field order: bit 0 is step, bit 1 is firstName, and so on up to bit
            // 8 for cin. The last argument is ignored.
            return loginState.copy((mask & 1) != 0 ? loginState.step : step2, (mask & 2) != 0 ? loginState.firstName : firstName2, (mask & 4) != 0 ? loginState.lastName : lastName2, (mask & 8) != 0 ? loginState.email : email2, (mask & 16) != 0 ? loginState.dateOfBirth : dateOfBirth2, (mask & 32) != 0 ? loginState.accountId : accountId2, (mask & 64) != 0 ? loginState.ssn : ssn2, (mask & 128) != 0 ? loginState.hixId : hixId2, (mask & 256) != 0 ? loginState.cin : cin2);
        }

        public final int getStep() {
            return this.step;
        }

        public final String getFirstName() {
            return this.firstName;
        }

        public final String getLastName() {
            return this.lastName;
        }

        public final String getEmail() {
            return this.email;
        }

        public final String getDateOfBirth() {
            return this.dateOfBirth;
        }

        public final String getAccountId() {
            return this.accountId;
        }

        public final String getSsn() {
            return this.ssn;
        }

        public final String getHixId() {
            return this.hixId;
        }

        public final String getCin() {
            return this.cin;
        }

        /**
         * Takes every field explicitly. Use copyWithDefaults to keep existing values.
         */
        public final LoginState copy(int step2, String firstName2, String lastName2, String email2, String dateOfBirth2, String accountId2, String ssn2, String hixId2, String cin2) {
            return new LoginState(step2, firstName2, lastName2, email2, dateOfBirth2, accountId2, ssn2, hixId2, cin2);
        }

        public String toString() {
            return "LoginState(step=" + this.step + ", firstName=" + this.firstName + ", lastName=" + this.lastName + ", email=" + this.email + ", dateOfBirth=" + this.dateOfBirth + ", accountId=" + this.accountId + ", ssn=" + this.ssn + ", hixId=" + this.hixId + ", cin=" + this.cin + ")";
        }

        public int hashCode() {
            // Standard 31-multiplier fold over the fields in constructor order, where a null
            // string counts as 0. Int overflow wraps silently, as usual for hash codes.
            int i = this.step * 31;
            String str = this.firstName;
            int i2 = 0;
            int result = (((i + (str != null ? str.hashCode() : 0)) * 31) + (this.lastName != null ? this.lastName.hashCode() : 0)) * 31;
            String str2 = this.email;
            int result2 = (result + (str2 != null ? str2.hashCode() : 0)) * 31;
            String str3 = this.dateOfBirth;
            int result3 = (result2 + (str3 != null ? str3.hashCode() : 0)) * 31;
            String str4 = this.accountId;
            int result4 = (result3 + (str4 != null ? str4.hashCode() : 0)) * 31;
            String str5 = this.ssn;
            int result5 = (result4 + (str5 != null ? str5.hashCode() : 0)) * 31;
            String str6 = this.hixId;
            int result6 = (result5 + (str6 != null ? str6.hashCode() : 0)) * 31;
            String str7 = this.cin;
            if (str7 != null) {
                i2 = str7.hashCode();
            }
            return result6 + i2;
        }

        public boolean equals(Object other) {
            // Identity gives true at once; a null or non-LoginState other gives false.
            if (this != other) {
                if (other instanceof LoginState) {
                    LoginState loginState = (LoginState) other;
                    // Intrinsics.areEqual treats two nulls as equal, so two freshly reset states
                    // compare equal.
                    if (!(this.step == loginState.step && Intrinsics.areEqual(this.firstName, loginState.firstName) && Intrinsics.areEqual(this.lastName, loginState.lastName) && Intrinsics.areEqual(this.email, loginState.email) && Intrinsics.areEqual(this.dateOfBirth, loginState.dateOfBirth) && Intrinsics.areEqual(this.accountId, loginState.accountId) && Intrinsics.areEqual(this.ssn, loginState.ssn) && Intrinsics.areEqual(this.hixId, loginState.hixId) && Intrinsics.areEqual(this.cin, loginState.cin))) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
            return true;
        }
    }
}
