/*
 * Builds the parameter maps for analytics events. Every factory method starts from
 * createBaseEvent, which seeds settings-driven parameters from the collector's data store. It then
 * copies the caller's extra map, stamps wt.ets with the current time in milliseconds and writes
 * its fixed keys. Because each put runs after the previous step, a caller's extra value replaces a
 * same-named settings parameter, and the fixed keys such as dcsuri, wt.ti and wt.sys replace any
 * same-named extra value.
 */
package app.analytics.events;

import java.util.HashMap;
import java.util.Map;

class EventFactory {

    protected static QueryParams createActivityEnd(String activityId, Map<String, String> extra) {
        QueryParams e = EventFactory.createBaseEvent();
        // Lifecycle events like this one use the id for both wt.ti and wt.pi; for example
        // createActivityEnd("Main", extra) yields dcsuri /activity/end, wt.ti and wt.pi Main, and
        // wt.sys end.
        e.putAll(extra);
        e.put("wt.ets", String.valueOf(System.currentTimeMillis()));

        e.put("dcsuri", "/activity/end");
        e.put("wt.ti", activityId);
        e.put("wt.pi", activityId);
        e.put("wt.sys", "end");
        // The activity and application lifecycle methods all write wt.dl as 61, whereas buttons
        // write 60 and custom and screen events write 0.
        e.put("wt.dl", "61");

        return e;
    }

    protected static QueryParams createActivityPause(String activityId, Map<String, String> extra) {
        QueryParams e = EventFactory.createBaseEvent();
        e.putAll(extra);
        e.put("wt.ets", String.valueOf(System.currentTimeMillis()));

        e.put("dcsuri", "/activity/pause");
        e.put("wt.ti", activityId);
        e.put("wt.pi", activityId);
        e.put("wt.sys", "pause");
        e.put("wt.dl", "61");

        return e;
    }

    protected static QueryParams createActivityResume(String activityId, Map<String, String> extra) {
        QueryParams e = EventFactory.createBaseEvent();
        e.putAll(extra);
        e.put("wt.ets", String.valueOf(System.currentTimeMillis()));


        e.put("dcsuri", "/activity/resume");
        e.put("wt.ti", activityId);
        e.put("wt.pi", activityId);
        e.put("wt.sys", "resume");
        e.put("wt.dl", "61");

        return e;
    }

    protected static QueryParams createActivityStart(String activityId, Map<String, String> extra) {
        QueryParams e = EventFactory.createBaseEvent();
        e.putAll(extra);
        e.put("wt.ets", String.valueOf(System.currentTimeMillis()));

        e.put("dcsuri", "/activity/start");
        e.put("wt.ti", activityId);
        e.put("wt.pi", activityId);
        e.put("wt.sys", "start");
        e.put("wt.dl", "61");

        return e;
    }

    protected static QueryParams createAppStartup(String launchId, Map<String, String> extra) {
        QueryParams e = EventFactory.createBaseEvent();
        e.putAll(extra);
        e.put("wt.ets", String.valueOf(System.currentTimeMillis()));

        e.put("dcsuri", "/application/start");
        e.put("wt.ti", launchId);
        e.put("wt.pi", launchId);
        e.put("wt.sys", "startup");
        e.put("wt.dl", "61");

        return e;
    }

    protected static QueryParams createAppTerminate(String launchId, Map<String, String> extra) {
        QueryParams e = EventFactory.createBaseEvent();
        e.putAll(extra);
        e.put("wt.ets", String.valueOf(System.currentTimeMillis()));

        e.put("dcsuri", "/application/terminate");
        e.put("wt.ti", launchId);
        e.put("wt.pi", launchId);
        e.put("wt.sys", "exit");
        e.put("wt.dl", "61");

        return e;
    }

    /**
     * Returns an empty map when the collector has no data store; otherwise dcsipa is set to 1 only
     * when wt_dc_mask_ip_enabled is true.
     */
    protected static QueryParams createBaseEvent() {
        QueryParams e = new QueryParams();
        ConfigStore data = WebtrendsCollector.getInstance().getDataStore();

        if ( data != null ) {
            if (Boolean.valueOf((Boolean) data.getSettingValue("wt_dc_mask_ip_enabled"))) {
                e.put("dcsipa", "1");
            }

            // Settings-level extra parameters are applied first, so every later put in the calling
            // factory method can replace them.
            Map<String, String> extraParams = (HashMap)data.getSettingValue("wt_dc_extra_params");
            if (extraParams != null && extraParams.size() > 0) {
                e.putAll(extraParams);
            }
        }
        return e;
    }

    protected static QueryParams createButtonEvent(String path, String title, String eventName, Map<String, String> extra) {
        QueryParams e = EventFactory.createBaseEvent();
        e.putAll(extra);
        e.put("wt.ets", String.valueOf(System.currentTimeMillis()));

        // A null path falls back to a per-type default, here /button, and likewise /custom and
        // /screen/view in the methods below.
        e.put("dcsuri", path == null ? "/button" : path);
        e.put("wt.ti", title);
        e.put("wt.pi", title);
        e.put("wt.ev", eventName);
        e.put("wt.sys", "button");
        e.put("wt.dl", "60");

        return e;
    }

    /**
     * Custom events set wt.dl before wt.sys and include no wt.ev, unlike button and screen events.
     */
    protected static QueryParams createCustomEvent(String path, String title, Map<String, String> extra) {
        QueryParams e = EventFactory.createBaseEvent();
        e.putAll(extra);
        e.put("wt.ets", String.valueOf(System.currentTimeMillis()));

        e.put("dcsuri", path == null ? "/custom" : path);
        e.put("wt.ti", title);
        e.put("wt.pi", title);
        e.put("wt.dl", "0");
        e.put("wt.sys", "custom");

        return e;
    }

    /**
     * Screen views are the only events here that also carry wt.cg_n, taken from contentGroupName.
     */
    protected static QueryParams createScreenView(String uri, String title, String eventName, Map<String, String> extra, String contentGroupName) {
        QueryParams e = EventFactory.createBaseEvent();
        e.putAll(extra);
        e.put("wt.ets", String.valueOf(System.currentTimeMillis()));

        e.put("dcsuri", uri == null ? "/screen/view" : uri);
        e.put("wt.ti", title);
        e.put("wt.pi", title);
        e.put("wt.ev", eventName);
        e.put("wt.sys", "screen");
        e.put("wt.dl", "0");
        e.put("wt.cg_n", contentGroupName);

        return e;
    }
}
