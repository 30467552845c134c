/*
 * Looks up one setting by key in the store that ConfigLoadTask installs on the collector, and
 * returns it as a string that SafeTask.execute dispatches as a GET_CONFIG_VALUE event.
 */
package app.analytics.events;

class ConfigValueTask extends SafeTask<String> {

    private final WebtrendsCollector dispatcher;

    private String key;

    protected ConfigValueTask(WebtrendsCollector sdk, String key) {
        super();
        this.dispatcher = sdk;
        this.key = key;
    }

    @Override
    protected EventDispatcher.EventType getTaskType() {
        return EventDispatcher.EventType.GET_CONFIG_VALUE;
    }

    @Override
    protected String doInBackground() {
        return String.valueOf(this.dispatcher.getDataStore().getSettingValue(this.key));
    }

}
