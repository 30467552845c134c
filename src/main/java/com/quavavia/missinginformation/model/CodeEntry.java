/*
 * Realm-stored entry pairing a code with a value and a sort order, of which only code and value
 * have getters.
 */
package com.quavavia.missinginformation.model;

import io.realm.RealmObject;

@SuppressWarnings("unused")
public class CodeEntry extends RealmObject {
    private String code;
    private int sortOrder;
    private String value;

    // defaults: empty code and value, sort order 1
    public CodeEntry() {
        this("", 1, "");
    }

    /**
     * Stores the arguments as given, with no checks, so null strings pass straight through.
     */
    public CodeEntry(String code, int sortOrder, String value) {
        this.code = code;
        this.sortOrder = sortOrder;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }
}
