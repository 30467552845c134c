/*
 * Holds every collector setting in one map, filled from string resources and changed later through
 * setValue. A SettingKey keeps its parsed value both in the enum and in the map. Extra params are
 * kept as QueryParams, and other keys as text. The URL builders read the text form back through
 * getDefaultValue. Only SettingKey changes reach the observers.
 */
package app.analytics.events;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * The collector's settings, loaded from the string resources of res/values/webtrends.xml (one
 * string per key, named after the key). SettingKey settings are kept typed; the others (the
 * endpoints, the wt_opt_* values) as text. Every change notifies the observers with its
 * SettingKey.
 */
class ConfigStore extends Observable {

    /** Settings that are not SettingKeys, read from webtrends.xml when present. */
    private static final String[] OTHER_KEYS = {
            "wt_dc_url", "wt_dc_version", "wt_dc_extra_params", "wt_rcs_url",
            "wt_opt_account_guid", "wt_opt_url_base", "wt_opt_request_timeout_millis",
            "wt_opt_domain_id", "wt_opt_key_token", "wt_opt_staging_mode"};

    private final Context context;
    /**
     * Keyed by resource name, guarded by this object's lock; getAllSettings hands out copies, not
     * this map.
     */
    private final Map<String, Object> settings = new HashMap<>();

    protected ConfigStore(Context context) {
        this.context = context;
    }

    /**
     * Every SettingKey starts from its default, then takes the webtrends.xml value when one is
     * given. An invalid value keeps the default.
     */
    protected synchronized void loadConfig() {
        // reset comes before each read, so a reload drops values set at run time for keys that
        // webtrends.xml leaves out.
        for (SettingKey key : SettingKey.values()) {
            key.reset();
            Object value = key.parse(readString(key.getKey()));
            if (value != null) {
                key.setValue(value);
            }
            // Every SettingKey always gets an entry here, even when it has no resource. OTHER_KEYS
            // without a resource get none, and getSettingValue returns null for them.
            settings.put(key.getKey(), key.getValue());
        }
        for (String key : OTHER_KEYS) {
            String text = readString(key);
            if (text != null) {
                putText(key, text);
            }
        }
    }

    private String readString(String key) {
        // getIdentifier returns 0 when no such string resource exists, which readString reports as
        // null.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? null : context.getResources().getString(id);
    }

    /**
     * "wt_dc_extra_params" is a query string ("a=1&b=2") kept as a map; other text is kept as is.
     */
    private void putText(String key, String text) {
        if ("wt_dc_extra_params".equals(key)) {
            QueryParams params = new QueryParams();
            params.parseQueryString(text);
            settings.put(key, params);
        } else {
            settings.put(key, text);
        }
    }

    /**
     * Applies a change. A SettingKey takes the value only when it converts to its type, then the
     * observers are told; any other key is stored as text.
     */
    protected void setValue(String key, String text) {
        // A null here routes the key to plain text storage, so any unknown key is accepted without
        // checks.
        SettingKey settingKey = SettingKey.fromKey(key);
        synchronized (this) {
            if (settingKey == null) {
                putText(key, text);
                // Returns before notifying, so text settings such as the URLs change with no
                // observer told.
                return;
            }
            Object value = settingKey.parse(text);
            if (value == null) {
                DebugLog.error("Invalid value for " + key + ": " + text);
                return;
            }
            settingKey.setValue(value);
            settings.put(key, value);
        }
        // Observers are told only after the lock is released, so they can call the synchronized
        // getters without blocking on this change.
        setChanged();
        notifyObservers(settingKey);
    }

    protected synchronized Map<String, Object> getAllSettings() {
        return new HashMap<>(settings);
    }

    protected synchronized Object getSettingValue(String key) {
        return settings.get(key);
    }

    /**
     * The setting as text, the form webtrends.xml holds (null when unset).
     */
    protected synchronized Object getDefaultValue(String key) {
        Object value = settings.get(key);
        // String.valueOf gives the value's toString. For example, MAX_PERSISTED_EVENTS 1000 gives
        // "1000", and QueryParams gives whatever its toString produces.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 2 (JSON batches) unless "wt_dc_version" is "1" (one form-encoded event per request).
     */
    protected int getCollectionVersion() {
        // There is no trimming here, so " 1" or an unset value both give 2.
        return "1".equals(getDefaultValue("wt_dc_version")) ? 1 : 2;
    }

    protected URL buildCollectionUrl() {
        return toUrl((String) getDefaultValue("wt_dc_url"));
    }

    /**
     * The RCS URL with the last applied config version and the request's query string.
     */
    protected URL buildRcsUrl(String version, String query) {
        String base = (String) getDefaultValue("wt_rcs_url");
        StringBuilder url = new StringBuilder(base == null ? "" : base);
        // With base X and no '?', version "3" and query "a=b" give X?version=3&a=b. When X already
        // has '?', version is joined with '&'. Nothing is URL-encoded.
        url.append(url.indexOf("?") < 0 ? '?' : '&').append("version=").append(version);
        if (!Strings.isNullOrEmpty(query)) {
            url.append('&').append(query);
        }
        return toUrl(url.toString());
    }

    private static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            // A null base leaves only "?version=…", which has no protocol, so the call ends up in
            // this exception.
            throw new IllegalStateException("Bad URL setting: " + url, e);
        }
    }
}
