package com.quavavia.missinginformation.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import lombok.Getter;
import lombok.Setter;

/**
 * This will be a parent entity for multiple valuelist entries.
 */

public class ValueListCollection extends RealmObject {

    @Getter
    @Setter
    private RealmList<ValueList> valueLists;

    /**
     * This starts with an empty list rather than null, so entries can be added at once.
     */
    public ValueListCollection() {
        this(new RealmList<ValueList>());
    }

    public ValueListCollection(RealmList<ValueList> valueLists) {
        this.valueLists = valueLists;
    }
}
