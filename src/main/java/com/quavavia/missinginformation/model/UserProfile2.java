package com.quavavia.missinginformation.model;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.Required;
import lombok.Getter;
import lombok.Setter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A single user profile. When created without arguments, {@link #deviceModel},
 * {@link #osVersion}, {@link #clientVersion} and {@link #language} take the
 * running device's values and the defaults of this client.
 */
public class UserProfile2 extends RealmObject {

    /**
     * First Name for profile
     */
    @Getter
    @Setter
    @SerializedName("firstName")
    @Required
    private String firstName;

    /**
     * Last Name for profile
     */
    @Getter
    @Setter
    @SerializedName("lastName")
    @Required
    private String lastName;

    /**
     * Email address for profile
     */
    @Getter
    @Setter
    @SerializedName("emailAddress")
    @Required
    private String emailAddress;

    /**
     * DOB for profile
     */
    @Getter
    @Setter
    @SerializedName("dob")
    private String dob;

    /**
     * SSN for profile
     */
    @Getter
    @Setter
    @SerializedName("ssn")
    private String ssn;

    /**
     * ID for Account
     */
    @Getter
    @Setter
    @SerializedName("accountId")
    private String accountId;

    @Getter
    @Setter
    @SerializedName("hixId")
    private String hixId;

    /**
     * ID for Medicaid
     */
    @Getter
    @Setter
    @SerializedName("medicaidId")
    private String medicaidId;

    /**
     * This is the hardware model for device being used.
     */
    @Getter
    @Setter
    @SerializedName("deviceModel")
    @Required
    private String deviceModel;

    /**
     * This is the OS version that is in place.
     */
    @Getter
    @Setter
    @SerializedName("osVersion")
    @Required
    private String osVersion;

    /**
     * This is the current version in client space.
     */
    @Getter
    @Setter
    @SerializedName("clientVersion")
    @Required
    private String clientVersion;

    @Getter
    @Setter
    @SerializedName("language")
    @Required
    private String language;

    /**
     * This is boxed, so null is kept apart from false.
     */
    @Getter
    @Setter
    @SerializedName("smsConsentInd")
    private Boolean smsConsentInd;

    @Getter
    @Setter
    @SerializedName("smsPhoneNumber")
    private String smsPhoneNumber;

    public UserProfile2() {
        this("", "", "", null, null, null, null, null, Build.MODEL, String.valueOf(Build.VERSION.SDK_INT), "1.9", "en",
                null, null);
    }

    public UserProfile2(@NotNull String firstName,
            @NotNull String lastName,
            @NotNull String email,
            @Nullable String dob,
            @Nullable String ssn,
            @Nullable String accountId,
            @Nullable String hixId,
            @Nullable String medicaId,
            @NotNull String deviceModel,
            @NotNull String osVersion,
            @NotNull String clientVersion,
            @NotNull String language,
            @Nullable Boolean smsConsentIndicator,
            @Nullable String smsPhoneNumber) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailAddress = email;
        this.dob = dob;
        this.ssn = ssn;
        this.accountId = accountId;
        this.hixId = hixId;
        this.medicaidId = medicaId;
        this.deviceModel = deviceModel;
        this.osVersion = osVersion;
        this.clientVersion = clientVersion;
        this.language = language;
        this.smsConsentInd = smsConsentIndicator;
        this.smsPhoneNumber = smsPhoneNumber;
    }
}
