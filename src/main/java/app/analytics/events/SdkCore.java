/*
 * Process-wide core, built once on the first getInstance call through the holder class. Its
 * constructor sets up a single-thread executor and one Observable notifier per event kind, clears
 * the session data and, when an application was set, takes the collector and queues startup.
 * notifyEvent turns a named event into a task on that executor, and the task hands the payload to
 * the matching notifier's observers. settings, config and callback are plain holders filled by
 * setters.
 */
package app.analytics.events;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.net.URL;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SdkCore {

    /**
     * The constructor reads it for SessionManager and, when application is set, for isTesting.
     */
    private static Context appContext;

    private static Application application;

    private ConfigStore settings = null;

    private HttpRequester config;

    private SessionManager dataStore = null;

    private ProjectOptimizer callback = null;

    /**
     * Stays null when no application was set at construction; sendRequest and
     * scheduleStartup(true) queue on it.
     */
    private WebtrendsCollector dispatcher = null;

    private SdkCore() {

        this.executor = Executors.newSingleThreadExecutor();
        this.factorReadyNotifier = new FactorReadyNotifier();
        this.conversionInsertedNotifier = new ConversionInsertedNotifier();
        this.conversionDeletedNotifier = new ConversionDeletedNotifier();
        this.conversionSentNotifier = new ConversionSentNotifier();
        this.projectInsertedNotifier = new ProjectInsertedNotifier();

        this.dataStore = new SessionManager(appContext);

        // Runs once, when the holder class builds the instance.
        this.dataStore.clear();

        if (application != null) {
            this.dispatcher = WebtrendsCollector.getInstance();
            // A true "TESTING" preference skips automatic startup.
            if (!isTesting())
                scheduleStartup(true);
        }
    }

    /**
     * Gives the A/B-test part the app, before its first getInstance call.
     */
    protected static void setApplication(Application app) {
        application = app;
        appContext = app.getApplicationContext();
    }

    protected static Context getContext()
    {
        return appContext;
    }

    /**
     * Reads the boolean "TESTING" from the preferences file named after the package, giving false
     * when it is absent.
     */
    private boolean isTesting() {
        Context ctx = appContext;

        SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), 0);
        if (settings != null) {
            return settings.getBoolean("TESTING", false);
        }

        return false;
    }

    /**
     * The holder class is initialised on the first call, so the instance is built lazily and
     * exactly once under the JVM's class-initialisation locking.
     */
    protected static SdkCore getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Queues a BitmapDownloadTask on the collector, which the constructor sets only when an
     * application was given.
     */
    protected void sendRequest(URL url, BitmapDownloadTask.BitmapCallback callback) {
        final BitmapDownloadTask task = new BitmapDownloadTask();
        task.url = url;
        task.callback = callback;
        this.dispatcher.enqueue(task);
    }

    protected ProjectOptimizer getCallback() {
        return callback;
    }

    public WebtrendsCollector getDispatcher() {
        return dispatcher;
    }

    public ConfigStore getSettings() {
        return settings;
    }

    protected HttpRequester getConfig() {
        return config;
    }

    public SessionManager getDataStore() {
        return dataStore;
    }

    /**
     * Maps each known event name to its task and submits it, so observers run on the executor
     * thread in submission order. Unknown and empty names are ignored. After shutdown, submit
     * throws RejectedExecutionException.
     */
    protected void notifyEvent(String evname, Object info) {
        if (!evname.isEmpty()) {
            if (evname.equals("WTFactorIsReady")) {
                this.executor.submit(new FactorReadyTask(info));
            } else if (evname.equals("WTConversionWasInserted")) {
                this.executor.submit(new ConversionInsertedTask(info));
            } else if (evname.equals("WTConversionWasDeleted")) {
                this.executor.submit(new ConversionDeletedTask(info));
            } else if (evname.equals("WTConversionWasSent")) {
                this.executor.submit(new ConversionSentTask(info));
            } else if (evname.equals("WTProjectWasInserted")){
                this.executor.submit(new ProjectInsertedTask(info));
            }
        }
    }

    /**
     * With resume, both tasks go on the collector's queue, config before init, and runImmediately
     * is true. Otherwise both run at once on the caller's thread in the same order.
     */
    void scheduleStartup(boolean resume) {
        final ConfigApplyTask applyTask = new ConfigApplyTask();

        final InitTask sdkInitTask = new InitTask();
        sdkInitTask.runImmediately = resume;

        if (resume) {
            this.dispatcher.enqueue(applyTask);
            this.dispatcher.enqueue(sdkInitTask);
        } else {
            applyTask.applyConfig();
            sdkInitTask.setup();
        }
    }

    protected void setCallback(ProjectOptimizer callback) {
        this.callback = callback;
    }

    protected void setEventListener(ContextInfo contextInfo) {}

    protected void setSettings(ConfigStore settings) {
        this.settings = settings;
    }

    protected void setConfig(HttpRequester config) {
        this.config = config;
    }

    protected void setEventHandler(RcsScheduler handler) {
    }

    /**
     * Already queued notifications still run, but later notifyEvent calls are rejected.
     */
    protected void shutdown() {
        this.executor.shutdown();
    }

    private static class InstanceHolder {
        private static final SdkCore instance = new SdkCore();
    }

    private final ExecutorService executor;

    private final FactorReadyNotifier factorReadyNotifier;

    private final ConversionInsertedNotifier conversionInsertedNotifier;

    private final ConversionDeletedNotifier conversionDeletedNotifier;

    private final ConversionSentNotifier conversionSentNotifier;

    private final ProjectInsertedNotifier projectInsertedNotifier;

    /**
     * Carries one payload from notifyEvent to its notifier on the executor thread.
     */
    private class FactorReadyTask implements Runnable {
        Object payload;

        public FactorReadyTask(Object payload){
            this.payload = payload;
        }

        @Override
        public void run() {
            factorReadyNotifier.publishFactorReady(payload);
        }

    }

    /**
     * setChanged must come first, because notifyObservers notifies no one otherwise; observers run
     * on the calling thread, which here is the executor.
     */
    class FactorReadyNotifier extends Observable {

        public void publishFactorReady(Object payload){
            setChanged();
            notifyObservers(payload);
            clearChanged();
        }
    }

    /**
     * The payload must be ObservableSettings; any other type throws ClassCastException on the
     * executor thread and no observer is told.
     */
    private class ConversionInsertedTask implements Runnable {
        Object payload;

        public ConversionInsertedTask(Object payload){
            this.payload = payload;
        }

        @Override
        public void run() {
            conversionInsertedNotifier.publishConversionInserted((ObservableSettings) payload);
        }

    }

    class ConversionInsertedNotifier extends Observable {

        public void publishConversionInserted(ObservableSettings payload){
            setChanged();
            notifyObservers(payload);
            clearChanged();
        }
    }

    private class ConversionDeletedTask implements Runnable {
        Object payload;

        public ConversionDeletedTask(Object payload){
            this.payload = payload;
        }

        @Override
        public void run() {
            conversionDeletedNotifier.publishConversionDeleted((ObservableSettings) payload);
        }

    }

    class ConversionDeletedNotifier extends Observable {

        public void publishConversionDeleted(ObservableSettings payload){
            setChanged();
            notifyObservers(payload);
            clearChanged();
        }
    }

    private class ConversionSentTask implements Runnable {
        Object payload;

        public ConversionSentTask(Object payload){
            this.payload = payload;
        }

        @Override
        public void run() {
            conversionSentNotifier.publishConversionSent((ObservableSettings) payload);
        }

    }

    class ConversionSentNotifier extends Observable {

        public void publishConversionSent(ObservableSettings payload){
            setChanged();
            notifyObservers(payload);
            clearChanged();
        }
    }

    /**
     * The payload must be ProjectData, or the cast fails on the executor thread and no observer is
     * told.
     */
    private class ProjectInsertedTask implements Runnable {
        Object payload;

        public ProjectInsertedTask(Object payload){
            this.payload = payload;
        }

        @Override
        public void run() {
            projectInsertedNotifier.publishProjectInserted((ProjectData) payload);
        }

    }

    class ProjectInsertedNotifier extends Observable {

        public void publishProjectInserted(ProjectData payload){
            setChanged();
            notifyObservers(payload);
            clearChanged();
        }
    }

}
