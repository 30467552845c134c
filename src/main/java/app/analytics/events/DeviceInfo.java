/*
 * Caches the app name and version in static fields through init, which CollectorInitTask calls.
 * Until then both are empty strings. OS release, model and locale are read on every call, so a
 * locale change shows in the next request.
 */
package app.analytics.events;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Device and app fields that go with every sent event, the RCS poll and the Optimize payload, and
 * the User-Agent of the collector's requests.
 */
class DeviceInfo {
    private static String appName = "";
    private static String appVersion = "";

    protected static synchronized void init(Context context) {
        appName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(appName, 0);
            // If the package lookup fails, appVersion keeps its earlier value, while appName is
            // already set.
            appVersion = info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            DebugLog.error("Unable to read the app version", e);
        }
    }

    protected static synchronized Map<String, String> getParams(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("wt.a_nm", appName);
        params.put("wt.av", appVersion);
        params.put("wt.os", Build.VERSION.RELEASE);
        params.put("wt.dm", Build.MODEL);
        params.put("wt.ul", Locale.getDefault().toString());
        return params;
    }

    protected static synchronized String getUserAgent() {
        // With package pkg, version 1.2, release R and model M, this gives "pkg/1.2 (Linux;
        // Android R; M)".
        return appName + "/" + appVersion + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
