/*
 * Singleton store for the app's session and settings values, mostly kept in a private
 * SharedPreferences file and partly in plain fields that last only while the process lives.
 * applyConfig takes server config entries and writes some into fields (version, outage, login
 * limits) and others into stored prefs (timeouts, image limit, language, alert flag). Timestamps
 * are saved as formatted text and later parsed back to measure elapsed whole minutes. These feed
 * inactivity checks (recordInactivityLogout, then checkInactivity) and the login lockout
 * (registerLoginAttempt, setAccountBlocked, isAccountBlocked). The first getInstance call fixes
 * the Context used for good.
 */
package com.quavavia.missinginformation.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavavia.missinginformation.api.config.AlertWindow;
import com.quavavia.missinginformation.api.config.ConfigEntry;
import com.quavavia.missinginformation.api.config.DateWindow;
import com.quavavia.missinginformation.model.RatingAlert;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppPrefs {
    /**
     * Created on the first getInstance call and reused afterwards; later calls ignore their
     * context argument.
     */
    private static AppPrefs instance;
    /**
     * Kept in memory only and never written to prefs, so it is gone in a new process; hasSessionId
     * tests it against null.
     */
    private String sessionId;
    public boolean featureFlag1 = false;
    public boolean featureFlag2 = false;
    public boolean featureFlag3 = false;
    /**
     * Screen flags, memory only: a title already set by another screen, a title still to be
     * announced to screen readers, the document type screen to open once the dashboard shows, the
     * terms screen still to be passed, and a route to onboarding waiting for the next resumed
     * activity.
     */
    public boolean isTitleSet = false;
    public boolean announceTitle = false;
    public boolean isOpenSelectDocument = false;
    public boolean termsPending = false;
    private boolean pendingRoute = false;
    /**
     * Defaults of three attempts and thirty minutes, replaced by applyConfig from
     * MAX_CONSUMER_VALIDATION_ATTEMPTS and RETRY_WAIT_TIME; being plain fields, they fall back to
     * these defaults in each new process.
     */
    private int maxLoginAttempts = 3;
    private long lockoutMinutes = 30;
    /**
     * Replaced by applyConfig from MINIMUM_REQUIRED_VERSION_ANDROID.
     */
    public float minimumRequiredVersion = Float.parseFloat("1.0");
    /**
     * Every stored timestamp (inactivity, blocked time, login attempts) is written and parsed with
     * this one pattern at second resolution, so changing it would make values already saved
     * unparseable.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Set by applyConfig from the DateWindow built out of OUTAGE_INFO.
     */
    public boolean outageActive = false;

    private final SharedPreferences prefs;

    public enum AppMode {
        StartMode, LoggedInMode, AcceptedTerms
    }

    private AppPrefs(Context context) {
        if (context != null) {
            this.prefs = context.getSharedPreferences("nysoh_shared", Context.MODE_PRIVATE);
        } else {
            this.prefs = null;
            timber.log.Timber.e(" Context is NULL");
        }
    }

    public static AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    /**
     * Stores the list as one JSON string under the key; loadStringList reads it back.
     */
    private void saveStringList(ArrayList<String> list, String key) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        prefs.edit().putString(key, json).apply();
    }

    /**
     * A missing key gives null JSON, which reaches the empty-list fallback below, so callers can
     * add to the result directly.
     */
    private ArrayList<String> loadStringList(String key) {
        Gson gson = new Gson();
        String json = prefs.getString(key, null);
        java.lang.reflect.Type type = new TypeToken<ArrayList<String>>() {
        }.getType();

        // Falls back to a new empty list when gson.fromJson yields null.
        return gson.fromJson(json, type) != null
                ? gson.fromJson(json, type)
                : new ArrayList<>();
    }

    /**
     * Defaults of 30 and 2 minutes hold until applyConfig stores SESSION_TIMEOUT and
     * ADDITIONAL_SESSION_TIMEOUT.
     */
    private int getInactivityMinutes() {
        return prefs.getInt("minutes_inactivity", 30);
    }

    private int getExtraInactivityMinutes() {
        return prefs.getInt("minutes_inactivity_extra", 2);
    }

    public boolean shouldCloseSession() {
        return prefs.getBoolean("SHOULD_CLOSE_SESSION", false);
    }

    public boolean isAlertSettingsMessageShown() {
        return prefs.getBoolean("alert_settings_message_show", false);
    }

    public Boolean isSmsAlertOptIn() {
        return prefs.getBoolean("sms_alert_opt_in", false);
    }

    public String getSmsAlertPhoneNumber() {
        return prefs.getString("sms_alert_phone_number", "");
    }

    public String getTimeoutMessage() {
        return prefs.getString("TIMEOUT_MESSAGE", null);
    }

    public int getUserLoginTimes() {
        return prefs.getInt("user_login_times", 0);
    }

    public boolean hasSessionId() {
        return this.sessionId != null;
    }

    public boolean isLastSessionSpanish() {
        return prefs.getBoolean("last_session_spanish", false);
    }

    public boolean isTimeoutCheck() {
        return prefs.getBoolean("TIMEOUT_CHECK", false);
    }

    /**
     * Measures from the time saved by recordInactivityLogout. With the defaults, a stamp of
     * 10:00:00 and a current time of 10:32:10 give 32 minutes, which is at least 30 + 2, so the
     * result is true if the mode is LoggedInMode. A missing stamp makes the parse of "" throw, and
     * the result is false.
     */
    public boolean isInactivityTimedOut() {
        try {
            int minutes_inactivity = getInactivityMinutes();
            int minutes_inactivity_extra = getExtraInactivityMinutes();
            String inactivity_logout_time = prefs.getString("inactivity_logout", "");

            Date sessionStart = dateFormat.parse(inactivity_logout_time);
            Date currentDate = new Date();

            long diffInMillis = currentDate.getTime() - sessionStart.getTime();
            long seconds = (diffInMillis / 1000) % 60;
            // Integer division drops the remainder, so 31 minutes 59 seconds counts as 31.
            long minutes = diffInMillis / (1000 * 60);
            return minutes >= minutes_inactivity + minutes_inactivity_extra && getCurrentMode() == AppPrefs.AppMode.LoggedInMode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setAcceptButton(String str) {
        prefs.edit().putString("ACCEPT_BUTTON", str).apply();
    }

    /**
     * Entries are applied in list order, so a repeated key keeps its last value, and unknown keys
     * are skipped. A value that fails to parse throws out of the loop, and entries after it are
     * not applied.
     */
    public void applyConfig(List<ConfigEntry> configEntries) {
        for (ConfigEntry entry : configEntries) {
            switch (entry.getKey()) {
                case "MINIMUM_REQUIRED_VERSION_ANDROID":
                    minimumRequiredVersion = Float.parseFloat(entry.getValue());
                    break;
                case "OUTAGE_INFO":
                    DateWindow dateWindow = new DateWindow(entry.getValue());
                    outageActive = dateWindow.isActive();
                    break;
                case "ALERT_SETTINGS":
                    AlertWindow alertWindow = new AlertWindow(entry.getValue());
                    // The stored flag is overwritten with the window's isActive result each time
                    // config arrives.
                    setAlertSettingsMessageShown(alertWindow.isActive());
                    break;
                case "MAX_CONSUMER_VALIDATION_ATTEMPTS":
                    maxLoginAttempts = Integer.parseInt(entry.getValue());
                    break;
                case "RETRY_WAIT_TIME":
                    // The int value widens to the long field.
                    lockoutMinutes = Integer.parseInt(entry.getValue());
                    break;
                case "DEFAULT_LANGUAGE":
                    setCurrentLanguage(entry.getValue());
                    break;
                case "SESSION_TIMEOUT":
                    prefs.edit().putInt("minutes_inactivity", Integer.parseInt(entry.getValue())).apply();
                    break;
                case "ADDITIONAL_SESSION_TIMEOUT":
                    prefs.edit().putInt("minutes_inactivity_extra", Integer.parseInt(entry.getValue())).apply();
                    break;
                case "MAX_IMAGES_ALLOWABLE":
                    prefs.edit().putInt("max_images_allowable", Integer.parseInt(entry.getValue())).apply();
                    break;
            }
        }
    }

    public void setRatingPopupData(RatingAlert ratingAlert) {
        Gson gson = new Gson();
        String json = gson.toJson(ratingAlert);
        prefs.edit().putString("RATING_POPUP_DATA", json).apply();
    }

    public void setTimeoutMessage(String str) {
        prefs.edit().putString("TIMEOUT_MESSAGE", str).apply();
    }

    /**
     * Passing true stamps the current time. Passing false removes both the attempt list and the
     * stamp, because putString with null removes the key; isAccountBlocked uses this to end a
     * lockout.
     */
    public void setAccountBlocked(boolean isBlocked) {
        if (isBlocked) {
            prefs.edit().putString("account_blocked_time", dateFormat.format(new Date())).apply();
        } else {
            prefs.edit().putString("login_attempts", null).apply();
            prefs.edit().putString("account_blocked_time", null).apply();
        }
    }

    public void setAgencyName(String str) {
        prefs.edit().putString("agency_name", str).apply();
    }

    public void setAssistorAccountNumber(String str) {
        prefs.edit().putString("assistor_account_number", str).apply();
    }

    public void setAssistorEmail(String str) {
        prefs.edit().putString("assistor_email", str).apply();
    }

    public void setAssistorFirstName(String str) {
        prefs.edit().putString("assistor_first_name", str).apply();
    }

    public void setAssistorLastName(String str) {
        prefs.edit().putString("assistor_last_name", str).apply();
    }

    public void setAssistorNotes(String str) {
        prefs.edit().putString("assistor_notes", str).apply();
    }

    public void setAssistorPhone(String str) {
        prefs.edit().putString("assistor_phone", str).apply();
    }

    public void setClientAccountNumber(String str) {
        prefs.edit().putString("client_account_number", str).apply();
    }

    public void setClientDateOfBirth(String str) {
        prefs.edit().putString("client_date_of_birth", str).apply();
    }

    /**
     * With lockoutMinutes 30 and a stamp of 09:00:00, a check at 09:29:59 gives 29 minutes and
     * returns true. A check at 09:30:00 gives 30, clears the stamp and the attempt list, and
     * returns false. An unparseable stamp returns false and is left in place.
     */
    public boolean isAccountBlocked() {
        String blockedTime = prefs.getString("account_blocked_time", null);
        if (blockedTime == null) return false;

        try {
            Date sessionStart = dateFormat.parse(blockedTime);

            Date currentDate = new Date();

            // Calculate the difference in milliseconds
            long diffInMillis = currentDate.getTime() - sessionStart.getTime();

            long minutes = diffInMillis / (1000 * 60);

            if ((minutes >= lockoutMinutes)) {
                setAccountBlocked(false);
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setClientFirstName(String str) {
        prefs.edit().putString("client_first_name", str).apply();
    }

    /**
     * Calls at most one callback. With the defaults, 30 or 31 elapsed minutes call showWarning,
     * and 32 or more call logout. Neither is called outside LoggedInMode or when no stamp was
     * saved. Exceptions thrown by either callback are caught and printed here.
     */
    public void checkInactivity(Function0<Unit> showWarning, Function0<Unit> logout) {
        try {
            String inactivity_logout_time = prefs.getString("inactivity_logout", "");
            Date sessionStart = dateFormat.parse(inactivity_logout_time);
            Date currentDate = new Date();

            long diffInMillis = currentDate.getTime() - sessionStart.getTime();
            long seconds = (diffInMillis / 1000) % 60;
            long minutes = diffInMillis / (1000 * 60);

            // The logout threshold is tested first because it is the larger one; in the other
            // order, a long idle time would only ever trigger the warning.
            if (minutes >= getInactivityMinutes() + getExtraInactivityMinutes() && getCurrentMode() == AppPrefs.AppMode.LoggedInMode) {
                logout.invoke();
            } else if (minutes >= getInactivityMinutes() && getCurrentMode() == AppPrefs.AppMode.LoggedInMode){
                showWarning.invoke();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setClientLastName(String str) {
        prefs.edit().putString("client_last_name", str).apply();
    }

    public void clearSessionId() {
        sessionId = null;
    }

    public void setSessionId(String id) {
        sessionId = id;
    }

    /**
     * Also called by incrementLoginNumber, so each counted login clears the opt-in and the phone
     * number.
     */
    public void resetSmsAlertSettings() {
        setSmsAlertOptIn(false);
        setSmsAlertPhoneNumber("");
    }

    public void setCurrentLanguage(String str) {
        prefs.edit().putString("current_language", str).apply();
    }

    /**
     * Stores the constant's name, which getCurrentMode reads back with valueOf; renaming a
     * constant would make an already stored value throw there.
     */
    public void setCurrentMode(AppMode appMode) {
        prefs.edit().putString("current_mode", appMode.toString()).apply();
    }

    public void setDocumentsSubmissionCompleted(boolean completed) {
        prefs.edit().putBoolean("documents_submission_completed", completed).apply();
    }


    public void setAssistorBackPressed(boolean pressed) {
        prefs.edit().putBoolean("assistor_back_pressed", pressed).apply();
    }

    public String getAcceptButton() {
        return prefs.getString("ACCEPT_BUTTON", null);
    }

    public void setCancelFromAssistorFlow(boolean cancel) {
        prefs.edit().putBoolean("cancel_from_assistor_flow", cancel).apply();
    }

    public String getAgencyName() {
        return prefs.getString("agency_name", "");
    }

    /**
     * Sets the reference time for checkInactivity and isInactivityTimedOut; each call restarts the
     * elapsed count from zero.
     */
    public void recordInactivityLogout() {
        prefs.edit().putString("inactivity_logout", dateFormat.format(new Date())).apply();
    }

    public String getAssistorAccountNumber() {
        return prefs.getString("assistor_account_number", "");
    }

    public void setLastSessionSpanish(boolean isSpanish) {
        prefs.edit().putBoolean("last_session_spanish", isSpanish).apply();
    }

    public String getAssistorEmail() {
        return prefs.getString("assistor_email", "");
    }

    public void setShouldCloseSession(boolean shouldCloseSession) {
        prefs.edit().putBoolean("SHOULD_CLOSE_SESSION", shouldCloseSession).apply();
    }

    public String getAssistorFirstName() {
        return prefs.getString("assistor_first_name", "");
    }

    public void setAlertSettingsMessageShown(boolean shownMessage) {
        prefs.edit().putBoolean("alert_settings_message_show", shownMessage).apply();
    }

    public String getAssistorLastName() {
        return prefs.getString("assistor_last_name", "");
    }

    public void setSmsAlertOptIn(Boolean optIn) {
        prefs.edit().putBoolean("sms_alert_opt_in", optIn).apply();
    }

    public String getAssistorNotes() {
        return prefs.getString("assistor_notes", "");
    }

    public void setSmsAlertPhoneNumber(String phoneNumber) {
        prefs.edit().putString("sms_alert_phone_number", phoneNumber).apply();
    }

    public String getAssistorPhone() {
        return prefs.getString("assistor_phone", "");
    }

    public void setTimeoutCheck(boolean isTimeoutCheck) {
        prefs.edit().putBoolean("TIMEOUT_CHECK", isTimeoutCheck).apply();
    }

    public String getClientAccountNumber() {
        return prefs.getString("client_account_number", "");
    }

    public void setUserFinishedSession(boolean isFinished) {
        prefs.edit().putBoolean("USER_FINISHED_SESSION", isFinished).apply();
    }

    public String getClientDateOfBirth() {
        return prefs.getString("client_date_of_birth", "");
    }

    public void setUserLoginTimes(int times) {
        prefs.edit().putInt("user_login_times", times).apply();
    }

    public String getClientFirstName() {
        return prefs.getString("client_first_name", "");
    }

    /**
     * The new attempt is saved before evaluation, so it counts even if parsing below fails. The
     * list only grows here; only setAccountBlocked(false) empties it. The latest maxLoginAttempts
     * stored attempts are compared, first with last, once at least that many exist.
     */
    public boolean registerLoginAttempt() {

        ArrayList<String> attempts = loadStringList("login_attempts");

        // To add new item:
        attempts.add(dateFormat.format(new Date()));

        saveStringList(attempts, "login_attempts");

        try {
            // With maxLoginAttempts 3 and stored attempts at 10:00, 10:04 and 10:09, the first and
            // last of the window are 9 minutes apart, so the result is true. With 10:00, 10:05 and
            // 10:11 they are 11 apart, so the result is false.
            if (attempts.size() >= maxLoginAttempts) {

                // The index size minus maxLoginAttempts selects the oldest entry of the latest
                // window, so entries before that window are ignored.
                Date date1 = dateFormat.parse(attempts.get(attempts.size() - maxLoginAttempts));
                Date date2 = dateFormat.parse(attempts.get(attempts.size() - 1));

                long diffInMillis = date2.getTime() - date1.getTime();
                long seconds = (diffInMillis / 1000) % 60;
                long minutes = diffInMillis / (1000 * 60);

                return minutes <= 10;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public String getClientLastName() {
        return prefs.getString("client_last_name", "");
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isPendingRoute() {
        return pendingRoute;
    }

    public void setPendingRoute(boolean pending) {
        pendingRoute = pending;
    }

    /**
     * The rating prompt may show once its texts were stored through setRatingPopupData.
     */
    public boolean isMobileEligible() {
        return prefs.contains("RATING_POPUP_DATA");
    }


    public String getCurrentLanguage() {
        // Falls back to the device's language code until setCurrentLanguage or the
        // DEFAULT_LANGUAGE config stores one.
        return prefs.getString("current_language", Locale.getDefault().getLanguage());
    }

    public void clearSession() {
        prefs.edit().putBoolean("session", false).apply();
    }

    public AppMode getCurrentMode() {
        // Returns StartMode when nothing has been stored yet.
        String savedMode = prefs.getString("current_mode", AppMode.StartMode.toString());
        return AppMode.valueOf(savedMode);
    }

    public void incrementLoginNumber() {
        int count = prefs.getInt("login_number", 0);
        // The counter is read, incremented and written back; the SMS settings are reset
        // afterwards.
        prefs.edit().putInt("login_number", ++count).apply();
        resetSmsAlertSettings();
    }

    public boolean isDocumentsSubmissionCompleted() {
        return prefs.getBoolean("documents_submission_completed", false);
    }


    public boolean isAssistorBackPressed() {
        return prefs.getBoolean("assistor_back_pressed", false);
    }

    public boolean isCancelFromAssistorFlow() {
        return prefs.getBoolean("cancel_from_assistor_flow", false);
    }

    /**
     * Returns 0 until the MAX_IMAGES_ALLOWABLE config has been stored.
     */
    public int getMaxImagesAllowable() {
        return prefs.getInt("max_images_allowable", 0);
    }
}
