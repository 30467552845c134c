/*
 * Realm-stored member record with nullable start and end times, a plan name and id, several flags,
 * contact details, a count, a code, ordering values, and two lists of ContactRecord for coverages
 * and exclusions.
 */
package com.quavavia.missinginformation.model;

import io.realm.RealmList;
import io.realm.RealmObject;

@SuppressWarnings("unused")
public class MemberRecord extends RealmObject {

    /**
     * Boxed types such as Long, Boolean and Integer may be null, unlike the primitive deleted flag
     * and rank.
     */
    private Long startTime;

    private Long endTime;

    private String planName;

    private String planId;

    private Boolean active;

    private Boolean primary;

    private Boolean preferred;

    private boolean deleted;

    private String notes;

    private String address;

    private String phone;

    private String email;

    private Integer count;

    private String code;

    private Integer sequence;

    private int rank;

    private RealmList<ContactRecord> coverages;

    private RealmList<ContactRecord> exclusions;

    /**
     * Leaves every field at its Java default: the boxed fields and both lists null, deleted false
     * and rank 0.
     */
    public MemberRecord() {
    }

    /**
     * Stores all eighteen arguments as given, and the lists are kept by reference, not copied.
     */
    public MemberRecord(Long startTime, Long endTime, String planName, String planId, Boolean active,
                        Boolean primary, Boolean preferred, boolean deleted, String notes, String address,
                        String phone, String email, Integer count, String code,
                        Integer sequence, int rank, RealmList<ContactRecord> coverages,
                        RealmList<ContactRecord> exclusions) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.planName = planName;
        this.planId = planId;
        this.active = active;
        this.primary = primary;
        this.preferred = preferred;
        this.deleted = deleted;
        this.notes = notes;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.count = count;
        this.code = code;
        this.sequence = sequence;
        this.rank = rank;
        this.coverages = coverages;
        this.exclusions = exclusions;
    }
}
