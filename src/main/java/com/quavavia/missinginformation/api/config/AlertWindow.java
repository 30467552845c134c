/*
 * Reads an alert's start and end timestamps from JSON and reports whether the present moment lies
 * strictly between them.
 */
package com.quavavia.missinginformation.api.config;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlertWindow {
    @SerializedName("alertStartDate")
    private String startDate;
    @SerializedName("alertEndDate")
    private String endDate;

    /**
     * Gson fills a throwaway instance from the JSON, keyed by alertStartDate and alertEndDate, and
     * its two strings are copied into this one.
     */
    public AlertWindow(String json) {
        AlertWindow win = new Gson().fromJson(json, AlertWindow.class);
        startDate = win.startDate;
        endDate = win.endDate;
    }

    public boolean isActive() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        try {
            Date start = sdf.parse(startDate);
            Date end = sdf.parse(endDate);
            if (end.before(start)) return false;
            Date now = new Date();
            return now.after(start) && now.before(end);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
