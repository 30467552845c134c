/*
 * Logs one key/value change, then passes it to ConfigStore.setValue, which parses and stores it
 * and tells observers only for SettingKey keys.
 */
package app.analytics.events;

/**
 * Applies one setting change (from the app or from the remote config) to the data store, which
 * tells the setting's observers.
 */
class SetConfigTask extends SafeTask<Void> {
    private final String key;
    private final String value;
    /**
     * userSet changes only the log line; the store treats both sources the same way.
     */
    private final boolean userSet;
    private final WebtrendsCollector collector;

    protected SetConfigTask(String key, String value, boolean userSet, WebtrendsCollector collector) {
        this.key = key;
        this.value = value;
        this.userSet = userSet;
        this.collector = collector;
    }

    @Override
    protected Void doInBackground() {
        DebugLog.debug("Setting " + key + "=" + value + (userSet ? " (set at run time)" : ""));
        collector.getDataStore().setValue(key, value);
        return null;
    }
}
