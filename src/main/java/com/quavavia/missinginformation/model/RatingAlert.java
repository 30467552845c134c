package com.quavavia.missinginformation.model;

import android.content.Context;

import com.quavavia.missinginformation.nysoh.R;

/**
 * This is a plain class, not a Realm object, so it is never stored. Building one needs a Context.
 */
public class RatingAlert {

    /**
     * Resolves the texts of the rating dialog.
     *
     * @param app context to read the strings from
     */
    public RatingAlert(Context app) {
        app.getString(R.string.ratings_alert_title);
        app.getString(R.string.ratings_alert_content_android);
        app.getString(R.string.ratings_alert_rate);
        app.getString(R.string.ratings_alert_later);
        app.getString(R.string.ratings_alert_ignore);
    }

}
