/*
 * Data holder for one event reminder, filled by Gson through the no-argument constructor; the id
 * field has no annotation, so it maps to the JSON key "id".
 */
package com.obrovan.ajt.model;

import com.google.gson.annotations.SerializedName;

public class Reminder {
    String id;
    @SerializedName("event_id")
    String eventId;
    @SerializedName("user_id")
    String userId;
    @SerializedName("created_dt")
    String createDate;
    @SerializedName("remind_before")
    long remindBefore;

    public Reminder() {
    }

    public long getRemindBefore() {
        return remindBefore;
    }

    public String getEventId() {
        return eventId;
    }

    public String getUserId() {
        return userId;
    }
}
