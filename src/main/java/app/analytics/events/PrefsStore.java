/*
 * Wraps one private SharedPreferences file and treats an empty string as absent, so contains and
 * getValue report a key stored as "" the same as an unset key. Writes use commit, which means
 * putValue waits for the write to finish before returning.
 */
package app.analytics.events;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

class PrefsStore {

    private SharedPreferences prefs;

    protected PrefsStore(String fileName, Context contextParam) {
        prefs = contextParam.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    protected boolean contains(String key) {
        String value = prefs.getString(key, "");
        return !value.equals("");
    }

    protected String getValue(String key) {
        String value = prefs.getString(key, "");
        return value.equals("") ? null : value;
    }

    protected Map<String, String> getAllValues() {
        Map<String, String> allSValues = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Non-string entries, such as booleans or numbers, are returned in their text form
            // through String.valueOf.
            allSValues.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return allSValues;
    }

    protected String getValueOrDefault(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    protected void putValue(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
