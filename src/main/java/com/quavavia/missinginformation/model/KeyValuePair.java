/*
 * Realm-persisted string pair that uses its key as primary key, so a key must be unique among
 * stored pairs; Provider holds these as ratings.
 */
package com.quavavia.missinginformation.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import lombok.Getter;
import lombok.Setter;
import org.jetbrains.annotations.NotNull;

/**
 * A key and its value.
 */

public class KeyValuePair extends RealmObject {

    @Setter
    @Getter
    @PrimaryKey
    private String key;

    @Setter
    @Getter
    private String value;

    public KeyValuePair() {
        this("", "");
    }

    public KeyValuePair(@NotNull String key, @NotNull String value) {
        this.key = key;
        this.value = value;

    }

}
