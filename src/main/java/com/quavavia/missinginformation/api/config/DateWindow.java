/*
 * Decides from the JSON fields startDate and endDate whether the present moment lies strictly
 * between two timestamps.
 */
package com.quavavia.missinginformation.api.config;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateWindow {
  private String startDate;
  private String endDate;

  public DateWindow(String json) {
    DateWindow win = new Gson().fromJson(json, DateWindow.class);
    startDate = win.startDate;
    endDate = win.endDate;
  }

  public boolean isActive() {
    // Parsing uses the default time zone, and a missing field or unparsable string ends in the
    // catch and gives false, as does an end before the start.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    try {
      Date start = sdf.parse(startDate);
      Date end = sdf.parse(endDate);
      Date now = new Date();
      return now.after(start) && now.before(end);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
}
