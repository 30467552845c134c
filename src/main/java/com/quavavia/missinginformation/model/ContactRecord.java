/*
 * Realm-persisted contact entry holding a name, a street address, a phone number, an active flag,
 * links to a parent and a county by numeric id, and a list of ImageRecord entries named services.
 * Lombok generates the accessors for every field, and the full constructor assigns each field
 * directly.
 */
package com.quavavia.missinginformation.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import lombok.Getter;
import lombok.Setter;

public class ContactRecord extends RealmObject {

    @PrimaryKey
    @Getter
    @Setter
    private Long recordId;

    @Getter
    @Setter
    private Long parentId;

    @Getter
    @Setter
    private Long countyId;

    @Getter
    @Setter
    private Boolean active;

    @Getter
    @Setter
    private String name;

    @Getter
    @Setter
    private String street;

    @Getter
    @Setter
    private String city;

    @Getter
    @Setter
    private String state;

    @Getter
    @Setter
    private String zip;

    @Getter
    @Setter
    private String phone;

    @Getter
    @Setter
    private RealmList<ImageRecord> services;

    public ContactRecord() {
        // The no-argument constructor Realm needs delegates here with every field null, so
        // services stays null rather than an empty list until it is set.
        this(null,null,null,null,null,null,null,null,null,null,null);
    }

    public ContactRecord(Long recordId, Long parentId, Long countyId, Boolean active, String name,
            String street, String city, String state, String zip, String phone,
            RealmList<ImageRecord> services) {
        this.recordId = recordId;
        this.parentId = parentId;
        this.countyId = countyId;
        this.active = active;
        this.name = name;
        this.street = street;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.phone = phone;
        this.services = services;
    }
}
