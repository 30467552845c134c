/*
 * Realm-persisted named list of ValueListItem entries without a primary key, grouped by
 * ValueListCollection.
 */
package com.quavavia.missinginformation.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import lombok.Getter;
import lombok.Setter;

/**
 * This entity represents a named list of ValueListItem entries.
 */

public class ValueList extends RealmObject {

    @Getter
    @Setter
    private String valueListName;

    @Getter
    @Setter
    private RealmList<ValueListItem> valueListItems;

    /**
     * Starts with an empty name and a fresh empty list, so items can be appended without a null
     * check.
     */
    public ValueList() {
        this("",
                new RealmList<ValueListItem>());
    }

    public ValueList(String valueListName, RealmList<ValueListItem> valueListItems) {
        this.valueListName = valueListName;
        this.valueListItems = valueListItems;
    }
}
