package com.quavavia.missinginformation.localization;

import f.d0.d.DefaultConstructorMarker;
import f.d0.d.Intrinsics;

import io.realm.b0;
import io.realm.l1;

public class KeyValueEntity extends b0 implements l1 {
    private String key;
    private String value;

    /**
     * Mask 3 sets both bits, so key and value both start as empty strings.
     */
    public KeyValueEntity() {
        this(null, null, 3, null);
    }

    public String getKey() {
        return f();
    }

    public String getValue() {
        return b();
    }

    @Override
    public void a(String str) {
        this.value = str;
    }

    @Override
    public String b() {
        return this.value;
    }

    @Override
    public void e(String str) {
        this.key = str;
    }

    @Override
    public String f() {
        return this.key;
    }

    /**
     * Stores through e() and a(), the same accessors that getKey and getValue read back.
     */
    public KeyValueEntity(String key, String value) {
        Intrinsics.c(key, "key");
        Intrinsics.c(value, "value");
        e(key);
        a(value);
    }

    /**
     * Bit 1 of mask replaces key with "", and bit 2 replaces value. For example, mask 2 keeps key
     * and empties value.
     */
    public KeyValueEntity(String key, String value, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : key, (mask & 2) != 0 ? "" : value);
    }
}
