/*
 * Stores a key and a value as one Realm object. The no-argument constructor fills both with ""
 * through the mask constructor; the two-string constructor rejects nulls and stores through the
 * setters, and getKey and getValue read back through key() and value().
 */
package com.quavavia.missinginformation.localization;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import io.realm.RealmObject;

public class KeyValueEntity extends RealmObject {
    private String key;
    private String value;

    public KeyValueEntity() {
        // Mask 3 is both bits set, so key and value each start as "".
        this(null, null, 3, null);
    }

    public String getKey() {
        return key();
    }

    public String getValue() {
        return value();
    }

    public void setValue(String str) {
        this.value = str;
    }

    public String value() {
        return this.value;
    }

    public void setKey(String str) {
        this.key = str;
    }

    public String key() {
        return this.key;
    }

    /**
     * Stores through setKey() and setValue(), the same accessors that getKey and getValue read back.
     */
    public KeyValueEntity(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        setKey(key);
        setValue(value);
    }

    public KeyValueEntity(String key, String value, int mask, DefaultConstructorMarker marker) {
        // Bit 1 replaces key with "" and bit 2 replaces value with "". For example, mask 2 keeps
        // the given key and sets value to "".
        this((mask & 1) != 0 ? "" : key, (mask & 2) != 0 ? "" : value);
    }
}
