/*
 * Background task whose only work is to install the collector's data store as the shared SdkCore
 * instance's settings.
 */
package app.analytics.events;

class ConfigApplyTask extends SafeTask<Void> {
    void applyConfig() {
        ConfigStore configStore = WebtrendsCollector.getInstance().getDataStore();
        
        SdkCore session = SdkCore.getInstance();
        session.setSettings(configStore);
    }

    @Override
    protected Void doInBackground() {
        applyConfig();
        return null;
    }
}
