/*
 * Realm-stored snapshot of one member, covering names and age, statuses for enrollment,
 * eligibility, plan selection and provider selection, current, future and last-enrolled plan
 * details, card requests and program lists. All dates and the age are held as strings, and no
 * format is checked here. The class has two constructors and no accessors, so in this code values
 * enter only through the full constructor.
 */
package com.quavavia.missinginformation.model;

import com.quavavia.missinginformation.model2.RealmString;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Realm object model of a member profile.
 */
@SuppressWarnings("unused")
public class MemberProfile extends RealmObject {
    private String id;

    private String externalNumber;

    private String lastName;

    private String firstName;

    private String middleName;

    /**
     * Age is text, not a number, so any comparison on it is textual unless it is parsed first.
     */
    private String age;

    private String enrollmentStatus;

    private String eligibilityStatus;

    private String planSelectionStatus;

    private String providerSelectionStatus;

    private String currentPlanId;

    private String currentPlanName;

    /**
     * Plan dates are plain strings, with no parsing or validation in this class.
     */
    private String currentPlanStartDate;

    private String currentPlanEndDate;

    private String futurePlanId;

    private String futurePlanStartDate;

    private String futurePlanEndDate;

    private String estimatedAssignmentDate;

    /**
     * A primitive boolean, so it can never be null and defaults to false.
     */
    private boolean assignmentFlag;

    private String cardRequestStatus;

    private String planSelectionGroup;

    private String subProgramType;

    private String programType;

    /**
     * Strings wrapped in RealmString objects, and the no-arg constructor sets each list to an
     * empty list rather than null.
     */
    private RealmList<RealmString> programs;

    private RealmList<RealmString> availablePlans;

    private String lastEnrollmentDate;

    private String lastEnrollmentPlanId;

    private String lastCardRequestDate;

    private String genderCd;

    private String transferReason;

    /**
     * A primitive int, so it defaults to 0.
     */
    private int sequence;

    // defaults: empty strings, empty lists, false and 0
    public MemberProfile() {
        // The argument order must match the full constructor exactly: eighteen strings, the flag,
        // four strings, the two lists, five strings and the int. Because most parameters are
        // String, a shifted argument still compiles and lands in the wrong field.
        this("", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                false, "", "", "", "",
                new RealmList<>(), new RealmList<>(),
                "", "", "", "", "", 0);
    }

    /**
     * Thirty-one parameters are stored one to one in declaration order, with no null checks and no
     * copying, so the object keeps the caller's own list instances.
     */
    public MemberProfile(String id, String externalNumber, String lastName, String firstName,
                         String middleName, String age, String enrollmentStatus,
                         String eligibilityStatus, String planSelectionStatus,
                         String providerSelectionStatus, String currentPlanId, String currentPlanName,
                         String currentPlanStartDate, String currentPlanEndDate, String futurePlanId,
                         String futurePlanStartDate, String futurePlanEndDate,
                         String estimatedAssignmentDate, boolean assignmentFlag,
                         String cardRequestStatus, String planSelectionGroup, String subProgramType,
                         String programType, RealmList<RealmString> programs, RealmList<RealmString> availablePlans,
                         String lastEnrollmentDate, String lastEnrollmentPlanId, String lastCardRequestDate,
                         String genderCd, String transferReason, int sequence) {
        this.id = id;
        this.externalNumber = externalNumber;
        this.lastName = lastName;
        this.firstName = firstName;
        this.middleName = middleName;
        this.age = age;
        this.enrollmentStatus = enrollmentStatus;
        this.eligibilityStatus = eligibilityStatus;
        this.planSelectionStatus = planSelectionStatus;
        this.providerSelectionStatus = providerSelectionStatus;
        this.currentPlanId = currentPlanId;
        this.currentPlanName = currentPlanName;
        this.currentPlanStartDate = currentPlanStartDate;
        this.currentPlanEndDate = currentPlanEndDate;
        this.futurePlanId = futurePlanId;
        this.futurePlanStartDate = futurePlanStartDate;
        this.futurePlanEndDate = futurePlanEndDate;
        this.estimatedAssignmentDate = estimatedAssignmentDate;
        this.assignmentFlag = assignmentFlag;
        this.cardRequestStatus = cardRequestStatus;
        this.planSelectionGroup = planSelectionGroup;
        this.subProgramType = subProgramType;
        this.programType = programType;
        this.programs = programs;
        this.availablePlans = availablePlans;
        this.lastEnrollmentDate = lastEnrollmentDate;
        this.lastEnrollmentPlanId = lastEnrollmentPlanId;
        this.lastCardRequestDate = lastCardRequestDate;
        this.genderCd = genderCd;
        this.transferReason = transferReason;
        this.sequence = sequence;
    }
}
