/*
 * Keeps the last Context given to the constructor or to init in a static field shared by every
 * instance, and later reads DeviceInfo's parameters with it.
 */
package app.analytics.events;

import android.content.Context;

import java.util.Map;

class ContextInfo extends DeviceInfo {
    private static Context context;

    protected ContextInfo(Context context) {
        ContextInfo.context = context;
        init(context);
    }

    protected static synchronized void init(Context ctx) {
        ContextInfo.context = ctx;
        DeviceInfo.init(ctx);
    }

     protected static synchronized Map<String, String> getDeviceInfo() {
        return DeviceInfo.getParams(context);
    }
}
