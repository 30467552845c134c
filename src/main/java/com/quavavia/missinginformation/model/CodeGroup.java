/*
 * Realm-stored code with a value, a sort order and a list of nested CodeEntry subtypes, forming a
 * two-level tree of codes.
 */
package com.quavavia.missinginformation.model;

import io.realm.RealmList;
import io.realm.RealmObject;

@SuppressWarnings("unused")
public class CodeGroup extends RealmObject {

    private String code;

    private int sortOrder;

    private String value;

    /**
     * The no-arg constructor gives an empty list here rather than null.
     */
    private RealmList<CodeEntry> subtypes;

    // defaults: empty code and value, sort order 1, no subtypes
    public CodeGroup() {
        this("", 1, "", new RealmList<>());
    }

    public CodeGroup(String code, int sortOrder, String value, RealmList<CodeEntry> subtypes) {
        this.code = code;
        this.sortOrder = sortOrder;
        this.value = value;
        // The list is kept by reference, not copied.
        this.subtypes = subtypes;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    public RealmList<CodeEntry> getSubtypes() {
        return subtypes;
    }
}
