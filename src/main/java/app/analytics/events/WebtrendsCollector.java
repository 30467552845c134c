/*
 * Turns tracking calls into tasks that run on one background thread. Callers first pass the
 * Application to setApplication, which keeps the context that getInstance requires; the single
 * instance is then built lazily and queues four startup tasks. Each track method builds a
 * QueryParams through EventFactory, submits a ProcessEventTask and returns the built map at once,
 * before the task has run. Tasks receive this collector and reach the shared components through
 * the setter and getter pairs. Because the executor has one thread, tasks run in the order they
 * were submitted.
 */
package app.analytics.events;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WebtrendsCollector {
    /**
     * Static, so it outlives any one caller; set by the first setApplication call and not replaced
     * by later calls.
     */
    private static Context appContext;
    /**
     * Created lazily and only on API 14 or higher; setApplication treats a non-null value as
     * meaning registration has already happened.
     */
    private static ActivityTracker lifecycleCallbacks;
    private ConfigStore dataStore;
    private SessionTracker handler;

    /**
     * A single worker thread runs tasks one at a time in submission order, so the startup tasks
     * queued by the constructor finish before any event task submitted later.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private SendScheduler eventHandler;
    private EventStore eventStore;
    private HttpRequester config;

    /**
     * Returns null below API 14, where Application has no lifecycle callback registration.
     */
    protected static synchronized Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (lifecycleCallbacks == null) {
                lifecycleCallbacks = new ActivityTracker();
            }
            return lifecycleCallbacks;
        } else {
            return null;
        }
    }

    /**
     * The holder idiom defers construction to the first call here, after the context check has
     * passed, and class initialization makes that construction happen once.
     */
    public static WebtrendsCollector getInstance() {
        if (appContext == null) {
            throw new IllegalStateException("Webtrends must be initialized with a call to WTDataCollector.setApplication(Application)");
        }
        return InstanceHolder.instance;
    }

    /**
     * Once the executor is shut down, the task is dropped and null is returned, so callers that
     * use the Future must cope with null. Casting to Callable selects submit(Callable), so the
     * Future carries the task's result.
     */
    private Future<?> submitTask(SafeTask task) {
        if (!executor.isShutdown()) {
            return executor.submit((Callable<?>) task);
        }
        return null;
    }

    /**
     * Stores the application context and, on API level 14 or higher, registers
     * the activity lifecycle callbacks.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static synchronized void setApplication(Application application) {
        if (appContext == null) {
            appContext = application.getApplicationContext();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // getActivityLifecycleCallbacks assigns the field, so only the first call registers,
            // and repeated calls add no duplicate registration.
            if (lifecycleCallbacks == null) {
                application.registerActivityLifecycleCallbacks(getActivityLifecycleCallbacks());
            }
        }
    }

    /**
     * Queues an update of a setting.
     *
     * @param key   Key of SettingKey that you want to set.
     * @param value Value to set the config variable to.
     * @return whether the key is unknown or the value is valid for it
     */
    protected boolean sendEvent(String key, String value) {
        return sendEventWithFlag(key, value, true);
    }

    public boolean sendEventWithFlag(String key, String value, boolean userSet) {
        SettingKey settingKey = SettingKey.fromKey(key);
        // The check only shapes the return value: an invalid value for a known key is still
        // queued, and a key that SettingKey does not recognise (null) counts as valid.
        boolean ret = settingKey == null || settingKey.isValid(value);
        submitTask(new SetConfigTask(key, value, userSet, this));
        return ret;
    }

    protected void setEventHandler(SendScheduler eventHandler) {
        this.eventHandler = eventHandler;
    }

    protected void setEventStore(EventStore eventStore) {
        this.eventStore = eventStore;
    }

    protected void setConfig(HttpRequester configManager) {
        this.config = configManager;
    }

    protected void setExtra(RcsScheduler extra) {
    }

    protected void setHandler(SessionTracker handler) {
        this.handler = handler;
    }

    protected void shutdown() {
        // Stops the executor and discards queued tasks. After this every submitTask call returns
        // null, so events are dropped while the track methods still return their maps.
        executor.shutdownNow();
    }

    public void enqueue(SafeTask task) {
        submitTask(task);
    }

    private WebtrendsCollector() {
        // Queued in this order on the single thread, so configuration loading runs before the
        // other three startup tasks.
        submitTask(new ConfigLoadTask(this));
        submitTask(new CollectorInitTask(this));
        submitTask(new LegacyDataCleaner(this));
        submitTask(new ReferrerCheckTask(this));
    }

    private static class InstanceHolder {
        private static final WebtrendsCollector instance = new WebtrendsCollector();
    }

    protected ConfigStore getDataStore() {
        return dataStore;
    }

    public String fetchValue(String key) {
        try {
            // Blocks the caller until the worker reaches this task, which is after everything
            // queued earlier. After shutdown submitTask returns null, get then throws
            // NullPointerException, and the catch below turns that into a null result.
            Future<String> dataStoreValueFuture = (Future<String>) submitTask(new ConfigValueTask(this, key));
            return dataStoreValueFuture.get();
        } catch (Exception e) {
            DebugLog.error(e.getMessage(), e);
            return null;
        }
    }

    protected Context getContext() {
        return appContext;
    }

    protected SendScheduler getEventHandler() {
        return eventHandler;
    }

    protected EventStore getEventStore() {
        return eventStore;
    }

    protected HttpRequester getConfig() {
        return config;
    }

    protected SessionTracker getHandler() {
        return handler;
    }

    protected Map<String, String> buildAndQueue(String elementName, Map<String, String> params, boolean triggerSync) {
        QueryParams data = EventFactory.createActivityEnd(elementName, params);
        // triggerSync is passed unchanged to the task, and the map is returned before the task
        // runs.
        submitTask(new ProcessEventTask(data, this, triggerSync));
        return data;
    }

    public Map<String, String> track(String screenName, Map<String, String> extraData) {
        // Public entry point that always passes triggerSync as false.
        return trackWithFlag(screenName, extraData, false);
    }

    protected Map<String, String> trackWithFlag(String screenName, Map<String, String> params, boolean triggerSync) {
        QueryParams data = EventFactory.createActivityPause(screenName, params);
        submitTask(new ProcessEventTask(data, this, triggerSync));
        return data;
    }

    public Map<String, String> trackScreen(String screenName, Map<String, String> extraData) {
        return trackScreenWithFlag(screenName, extraData, false);
    }

    protected Map<String, String> trackScreenWithFlag(String screenName, Map<String, String> params, boolean triggerSync) {
        QueryParams data = EventFactory.createActivityResume(screenName, params);
        submitTask(new ProcessEventTask(data, this, triggerSync));
        return data;
    }

    protected Map<String, String> trackScreenView(String screenName, Map<String, String> params, boolean triggerSync) {
        QueryParams data = EventFactory.createActivityStart(screenName, params);
        submitTask(new ProcessEventTask(data, this, triggerSync));

        // When the setting is on, a second event is queued after the first. For example, screen
        // "Home" gives the URI "/screen/view/Home", and a null or empty name gives
        // "/screen/view/".
        if ((boolean)SettingKey.SEND_SCREEN_VIEW_WITH_ACTIVITY_VIEW_ENABLED.getValue()) {
            StringBuilder builder = new StringBuilder("/screen/view/");
            if (!Strings.isNullOrEmpty(screenName)) {
                builder.append(screenName);
            }
            // Reuses screenName as the link title and passes the same params.
            trackCustom(builder.toString(), screenName, "screen View", params, "triggered by automatic event");
        }
        return data;
    }

    public Map<String, String> trackElement(String elementName, Map<String, String> extraData) {
        QueryParams data = EventFactory.createAppStartup(elementName, extraData);
        // Uses the ProcessEventTask constructor that takes no triggerSync argument.
        submitTask(new ProcessEventTask(data, this));
        return data;
    }

    public Map<String, String> trackUser(String userName, Map<String, String> extraData) {
        QueryParams data = EventFactory.createAppTerminate(userName, extraData);
        submitTask(new ProcessEventTask(data, this));
        return data;
    }


    public Map<String, String> trackLink(String dcsUri, String linkTitle, String eventName, Map<String, String> extraData) {
        QueryParams data = EventFactory.createButtonEvent(dcsUri, linkTitle, eventName, extraData);
        submitTask(new ProcessEventTask(data, this));
        return data;
    }


    public Map<String, String> trackTiming(String dcsUri, String linkTitle, Map<String, String> extraData) {
        QueryParams data = EventFactory.createCustomEvent(dcsUri, linkTitle, extraData);
        submitTask(new ProcessEventTask(data, this));
        return data;
    }

    /**
     * Builds an event from the given values and queues it for processing.
     *
     * @param dcsUri    page name of the event
     * @param linkTitle title of the event or button
     * @param extraData Extra parameters you can set yourself. Can be null.
     * @param contentId content ID for the event
     * @return Map representing the built parameters
     */
    public Map<String, String> trackCustom(String dcsUri, String linkTitle, String eventName, Map<String, String> extraData, String contentId) {
        QueryParams data = EventFactory.createScreenView(dcsUri, linkTitle, eventName, extraData, contentId);
        submitTask(new ProcessEventTask(data, this));
        return data;
    }

    public void flush() {
        // Queues the toggle with false behind every task already submitted.
        submitTask(new ToggleEventSendTask(this, false));
    }


    public void flushAndStop() {
        // Same as flush but passes true to the toggle task.
        submitTask(new ToggleEventSendTask(this, true));
    }

    protected void setDataStore(ConfigStore dataStore) {
        this.dataStore = dataStore;
    }

}
