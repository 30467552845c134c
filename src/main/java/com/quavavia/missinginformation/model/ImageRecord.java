/*
 * Realm-stored record linking a record id to an image id, with a status and two long timestamps,
 * and it has no getters or setters.
 */
package com.quavavia.missinginformation.model;

import io.realm.RealmObject;

@SuppressWarnings("unused")
public class ImageRecord extends RealmObject {
    private long recordId;
    private String status;
    private String imageId;
    private long createdAt;
    private long updatedAt;

    /**
     * Defaults to zero ids and times and to empty strings.
     */
    public ImageRecord() {
        this(0L, "", "", 0L, 0L);
    }

    public ImageRecord(long recordId, String status, String imageId, long createdAt, long updatedAt) {
        this.recordId = recordId;
        this.status = status;
        this.imageId = imageId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }
}
