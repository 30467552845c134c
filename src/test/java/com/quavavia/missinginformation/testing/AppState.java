/*
 * Resets the app's process-wide state between Robolectric tests, so each test begins like a fresh
 * process. reset stops the inactivity timer and resets login state. It then nulls cached static
 * singletons, empties the localized-string map, restarts the event collector and starts the
 * Picasso provider. The helpers field, clear and empty do the reflective access. A missing class
 * or field becomes an IllegalStateException, so a renamed member fails the test at once.
 */
package com.quavavia.missinginformation.testing;

import android.app.Application;

import app.analytics.events.AnalyticsApplication;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;

/**
 * Each test is a new start of the app, but Robolectric keeps one class loader for many tests: the app's
 * process-wide singletons are cleared here, as a new process would have them.
 */
public final class AppState {
    private AppState() {
    }

    public static void reset() {
        // a login's inactivity timer is cancelled before it is forgotten
        com.quavavia.missinginformation.common.InactivityTimer.Companion.stop();
        com.quavavia.missinginformation.common.LoginStateStore.instance.reset();
        // ApiClient's cached service, HTTP client and session are nulled, so none built against an
        // earlier test's server carries over.
        clear("com.quavavia.missinginformation.api.ApiClient", "apiService", "okHttpClient", "sessionManager");
        clear("com.quavavia.missinginformation.common.AppPrefs", "instance");
        clear("com.quavavia.missinginformation.scanner.models.DocumentManager", "instance");
        clear("com.quavavia.missinginformation.api.ErrorDialogs", "currentDialog");
        // customStrings is a final map, so it is emptied in place rather than replaced with null.
        empty("com.quavavia.missinginformation.localization.LocalizedResources", "customStrings");
        restartCollector();
        startPicassoProvider();
    }

    /**
     * Android creates the manifest's content providers when the process starts; Robolectric creates one only on
     * its first use through the ContentResolver (robolectric issue 8461). Picasso.get() needs its provider's
     * context, so the host starts that one here, as the process start would. Not every provider: lifecycle-process's
     * initializer keeps one ProcessLifecycleOwner from one test's app to the next.
     */
    public static void startPicassoProvider() {
        // Acquiring a client is what makes Robolectric create the provider; the client itself is
        // not needed and is closed at once.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.quavavia.missinginformation.nysoh.com.squareup.picasso").close();
    }

    /**
     * The event collector (WebtrendsCollector) is held in a final field: it is restarted instead, as a
     * new process would start it. Its send thread stops; when this test's app is one that starts it
     * (AnalyticsApplication), it is set up again for this app (settings reloaded, a new queue and
     * session), else it stays unset, as in a process that never set it.
     */
    private static void restartCollector() {
        try {
            Class<?> type = Class.forName("app.analytics.events.WebtrendsCollector");
            Field context = field(type, "appContext");
            // A null appContext means no collector was set up since the last reset, so there is
            // nothing to stop or restart.
            if (context.get(null) == null) {
                return;
            }
            Object collector = type.getMethod("getInstance").invoke(null);
            Method fetchValue = type.getMethod("fetchValue", String.class);
            fetchValue.invoke(collector, "wt_dc_enabled"); // waits for the queued tasks
            Object scheduler = field(type, "eventHandler").get(collector);
            // shutdownNow stops the old executor, interrupting its running task and dropping
            // queued ones, so the old send thread does no more work.
            if (scheduler != null) {
                ((ExecutorService) field(scheduler.getClass(), "executor").get(scheduler)).shutdownNow();
            }
            // Nulling appContext and lifecycleCallbacks returns the collector to the unset state
            // that the null check above tests on the next reset.
            context.set(null, null);
            field(type, "lifecycleCallbacks").set(null, null);
            Application app = RuntimeEnvironment.getApplication();
            if (!(app instanceof AnalyticsApplication)) {
                return;
            }
            // The new app is registered first. The config-load and collector-init tasks are then
            // queued in that order, each built through its declared constructor taking the
            // collector.
            type.getMethod("setApplication", Application.class).invoke(null, app);
            Method enqueue = type.getMethod("enqueue", Class.forName("app.analytics.events.SafeTask"));
            for (String task : new String[] {"ConfigLoadTask", "CollectorInitTask"}) {
                Constructor<?> constructor = Class.forName("app.analytics.events." + task).getDeclaredConstructor(type);
                constructor.setAccessible(true);
                enqueue.invoke(collector, constructor.newInstance(collector));
            }
            // As in the first call, fetchValue returns only after the queued tasks have run, so
            // the test begins with the collector fully set up.
            fetchValue.invoke(collector, "wt_dc_enabled");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * getDeclaredField finds only fields declared on the class itself, not inherited ones;
     * setAccessible opens private fields to get and set.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Empties a map held in a final static field. */
    private static void empty(String className, String name) {
        try {
            ((java.util.Map<?, ?>) field(Class.forName(className), name).get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets each named static field to null, in the order given. An instance field would throw
     * NullPointerException, because null is passed as the target.
     */
    public static void clear(String className, String... fields) {
        try {
            Class<?> type = Class.forName(className);
            for (String name : fields) {
                field(type, name).set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
