/*
 * Each constant pairs a resource name with a default whose Java type fixes how parse reads text
 * for that key: Boolean, Integer, Double or text. The current value starts at the default, is
 * reset by loadConfig, and is replaced only with values parse accepted. fromKey maps resource
 * names back to constants for ConfigStore.
 */
package app.analytics.events;

/**
 * The collector's typed settings. Each key holds its current value, which starts at the default
 * below until ConfigStore loads webtrends.xml, so it can be read at any time (DebugLog reads DEBUG
 * on error paths). Values are written only through ConfigStore.
 */
enum SettingKey {
    DEBUG("wt_dc_debug", Boolean.FALSE),
    ENABLED("wt_dc_enabled", Boolean.TRUE),
    MASK_IP_ENABLED("wt_dc_mask_ip_enabled", Boolean.FALSE),
    RCS_ENABLED("wt_rcs_enabled", Boolean.FALSE),
    /**
     * 3600000 ms is one hour; the send and battery intervals below, 60000 ms, are one minute each.
     */
    RCS_POLL_INTERVAL_MILLIS("wt_rcs_poll_interval_millis", 3600000),
    BATTERY_MIN_CHG_PERCENT("wt_dc_battery_min_chg_percent", 5),
    BATTERY_CHECK_MILLIS("wt_dc_battery_check_millis", 60000),
    ONLY_SEND_OVER_WIFI("wt_dc_only_send_over_wifi", Boolean.FALSE),
    MAX_PERSISTED_EVENTS("wt_dc_max_persisted_events", 1000),
    /**
     * A Double default, so "0.8" and "1" both parse, as 0.8 and 1.0.
     */
    AUTO_SEND_THRESHOLD_PERCENT("wt_dc_auto_send_threshold_percent", 0.8),
    SEND_INTERVAL_MILLIS("wt_dc_send_interval_millis", 60000),
    EVENTS_PER_SEND("wt_dc_events_per_send", 100),
    MAX_EVENTS_PER_REQUEST("wt_dc_max_events_per_request", 25),
    /**
     * 28800000 ms is eight hours; the session timeout below, 1800000 ms, is thirty minutes.
     */
    MAX_SESSION_MILLIS("wt_dc_max_session_millis", 28800000),
    SESSION_TIMEOUT_MILLIS("wt_dc_session_timeout_millis", 1800000),
    TIMEZONE("wt_dc_timezone", "0"),
    HTTP_CONNECT_TIMEOUT_MILLIS("wt_dc_http_connect_timeout_millis", 15000),
    HTTP_READ_TIMEOUT_MILLIS("wt_dc_http_read_timeout_millis", 15000),
    SEND_SCREEN_VIEW_WITH_ACTIVITY_VIEW_ENABLED("wt_dc_send_screen_view_with_activity_view_enabled", Boolean.FALSE),
    /**
     * A String default makes this a text key. parse accepts any non-null text here, numeric or
     * not.
     */
    OPTIMIZE_POLL_INTERVAL_MILLISECONDS("wt_opt_poll_interval_millis", "600000"),
    OPTIMIZE_PROJECT_LOCATIONS("wt_opt_project_locations", "");

    private final String key;
    private final Object defaultValue;
    /**
     * volatile, so a value set by ConfigStore on one thread is seen by readers on other threads
     * without a lock.
     */
    private volatile Object value;

    SettingKey(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    protected String getKey() {
        return key;
    }

    protected Object getValue() {
        return value;
    }

    protected String getStringValue() {
        return String.valueOf(value);
    }

    /**
     * Null for a key that is not one of these settings.
     */
    protected static SettingKey fromKey(String key) {
        for (SettingKey settingKey : values()) {
            // The match is exact and case-sensitive, and a null key matches nothing.
            if (settingKey.key.equals(key)) {
                return settingKey;
            }
        }
        return null;
    }

    /**
     * Whether the text converts to this setting's type: "true"/"false" for flags, a number for
     * numeric settings, any non-null text otherwise.
     */
    protected boolean isValid(String text) {
        return parse(text) != null;
    }

    /**
     * The text converted to this setting's type, or null when it does not convert.
     */
    protected Object parse(String text) {
        if (text == null) {
            return null;
        }
        // Only the typed branches use the trimmed text. For example, " 25 " gives 25, and " yes "
        // for a flag gives null.
        String trimmed = text.trim();
        try {
            if (defaultValue instanceof Boolean) {
                return "true".equalsIgnoreCase(trimmed) ? Boolean.TRUE
                        : "false".equalsIgnoreCase(trimmed) ? Boolean.FALSE : null;
            } else if (defaultValue instanceof Integer) {
                // Integer.valueOf throws on "1.5" or on "2147483648" (too large for an int), and
                // both end up as null below.
                return Integer.valueOf(trimmed);
            } else if (defaultValue instanceof Double) {
                return Double.valueOf(trimmed);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Text keys get back the original untrimmed text.
        return text;
    }

    protected void setValue(Object value) {
        this.value = value;
    }

    protected void reset() {
        this.value = defaultValue;
    }
}
