package com.quavavia.missinginformation.model;

import io.realm.RealmObject;
import lombok.Getter;
import lombok.Setter;

/**
 * This entity represents the individual ValueListItem. This is used by {@link ValueList}.
 */

public class ValueListItem extends RealmObject {

    @Getter
    @Setter
    private String value;

    @Getter
    @Setter
    private String reportLabel;


    /**
     * Both fields default to empty strings. There is no primary key, so equal items may be stored
     * more than once.
     */
    public ValueListItem() {
        this("", "");
    }

    public ValueListItem(String value, String reportLabel) {
        this.value = value;
        this.reportLabel = reportLabel;

    }



}
