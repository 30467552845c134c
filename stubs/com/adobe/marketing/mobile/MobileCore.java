// Stand-in for the Adobe Experience Platform Mobile SDK (com.adobe.marketing.mobile, not served here):
// the class and method names the app calls, with a plain behaviour that lets the app run.
package com.adobe.marketing.mobile;

import android.app.Application;
import android.util.Log;

import java.util.Map;

/**
 * Keeps the app and the log level; start() calls back at once; tracked
 * actions and states are written to the log (tag "AdobeStandIn") at VERBOSE level.
 */
public class MobileCore {
    private static final String TAG = "AdobeStandIn";
    private static Application application;
    private static LoggingMode logLevel = LoggingMode.ERROR;

    public static void setApplication(Application app) {
        application = app;
    }

    public static void setLogLevel(LoggingMode mode) {
        logLevel = mode;
    }

    /**
     * Only logs; the SDK fetches the remote configuration for this id.
     */
    public static void configureWithAppID(String id) {
        log("configured with app id " + id);
    }

    public static void start(AdobeCallback<?> completionCallback) {
        log("started for " + (application == null ? null : application.getPackageName()));
        if (completionCallback != null) {
            completionCallback.call(null);
        }
    }

    /**
     * Only logs, unlike the SDK, which hands the action and its context data to the registered
     * extensions.
     */
    public static void trackAction(String action, Map<String, String> contextData) {
        log("trackAction " + action + " " + contextData);
    }

    public static void trackState(String state, Map<String, String> contextData) {
        log("trackState " + state + " " + contextData);
    }

    static void log(String message) {
        if (logLevel == LoggingMode.VERBOSE) {
            Log.d(TAG, message);
        }
    }
}
