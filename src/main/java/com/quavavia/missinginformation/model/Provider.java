/*
 * Realm-persisted provider entry keyed by a string id. It carries phone and TTY numbers, a URL,
 * enabled and primary flags, text for accreditation, designation and plan service type, the
 * counties it serves as RealmString entries, and ratings as key-value pairs. The full constructor
 * assigns all twelve fields directly, with no checks.
 */
package com.quavavia.missinginformation.model;

import com.quavavia.missinginformation.model2.RealmString;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import lombok.Getter;
import lombok.Setter;

/**
 * Minimal provider data object.
 */

public class Provider extends RealmObject {

    /**
     * Id of provider
     */
    @PrimaryKey
    @Getter
    @Setter
    private String id;

    /**
     * Name of provider.
     */
    @Getter
    @Setter
    private String name;

    /**
     * URL for provider.
     */
    @Getter
    @Setter
    private String url;

    /**
     * Phone number for provider.
     */
    @Getter
    @Setter
    private String phoneNumber;

    /**
     * TTY number for provider.
     */
    @Getter
    @Setter
    private String ttyNumber;

    /**
     * A primitive boolean, so it can never be null and starts false from the no-argument
     * constructor.
     */
    @Getter
    @Setter
    private boolean enabled;

    @Getter
    @Setter
    private boolean primary;

    /**
     * Accreditation.
     */
    @Getter
    @Setter
    private String accreditation;

    /**
     * Designation.
     */
    @Getter
    @Setter
    private String designation;

    @Getter
    @Setter
    private String planServiceType;

    /**
     * This is the list of counties supported by the Provider.
     */
    @Getter
    @Setter
    private RealmList<RealmString> counties;

    /**
     * Ratings of the provider.
     */
    @Getter
    @Setter
    private RealmList<KeyValuePair> ratings;


    /**
     * Unlike ContactRecord, this starts both lists as fresh empty RealmLists and every string as
     * empty, so callers can append counties or ratings without a null check.
     */
    public Provider() {
        this("", "", "", "", "", false, false, "", "", "", new RealmList<>(),
                new RealmList<>());
    }

    public Provider(String id, String name, String url, String phoneNumber, String ttyNumber, boolean enabled, boolean primary, String accreditation, String designation, String planServiceType, RealmList<RealmString> counties, RealmList<KeyValuePair> ratings) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.phoneNumber = phoneNumber;
        this.ttyNumber = ttyNumber;
        this.enabled = enabled;
        this.primary = primary;
        this.accreditation = accreditation;
        this.designation = designation;
        this.planServiceType = planServiceType;
        this.counties = counties;
        this.ratings = ratings;
    }
}
