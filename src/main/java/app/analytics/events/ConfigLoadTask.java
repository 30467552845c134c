/*
 * Loads the SDK configuration in the background, installs the loaded store on the collector, and
 * returns every setting as a map that SafeTask.execute dispatches as a LOAD_CONFIG event. A load
 * failure logs, shuts the collector down and rethrows, so execute returns null and dispatches
 * nothing.
 */
package app.analytics.events;

import java.util.Map;

class ConfigLoadTask extends SafeTask<Map<String, Object>> {

    final WebtrendsCollector dispatcher;

    protected ConfigLoadTask(WebtrendsCollector sdk) {
        this.dispatcher = sdk;
    }

    @Override
    protected EventDispatcher.EventType getTaskType() {
        return EventDispatcher.EventType.LOAD_CONFIG;
    }

    @Override
    protected Map<String, Object> doInBackground() {

        Map<String, Object> info = null;

        try {
            ConfigStore store = new ConfigStore(this.dispatcher.getContext());
            store.loadConfig();
            this.dispatcher.setDataStore(store);
            info = store.getAllSettings();
        } catch (Exception e) {
            DebugLog.error("Unable to load: \"/res/values/webtrends.xml\" You may have a misconfigured or missing \"webtrends.xml\"");
            this.dispatcher.shutdown();

            throw e;
        }

        return info;
    }

}
