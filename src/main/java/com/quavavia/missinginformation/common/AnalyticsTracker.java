package com.quavavia.missinginformation.common;

import app.analytics.events.e0;

import com.adobe.marketing.mobile.MobileCore;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {

    public static final class EventTracker {
        private EventTracker() {
        }

        public EventTracker(f.d0.d.g_2 marker) {
            this();
        }

        /**
         * When bit 4 is set in defaultsMask, the document is dropped, so no "document" key is
         * sent.
         */
        public static void trackButtonClickDefault(EventTracker tracker, String screen, String button, String document, int defaultsMask, Object handler) {
            if (((defaultsMask & 4) != 0)) {
                document = null;
            }

            tracker.trackButtonClick(screen, button, document);
        }

        /**
         * Sends the same map to both analytics back ends. "screen" is always present. "document"
         * is present only when it is non-null.
         */
        public final void trackButtonClick(String screen, String button, String document) {
            Map<String, String> data = new HashMap<>();
            data.put("screen", screen);
            if (document != null) {
                data.put("document", document);
            }

            e0.i().s("buttonClicked", button, "click", data);
            MobileCore.j(button, data);
        }

        public final void trackMenuEvent(String item) {
            Map data = new HashMap<>();
            data.put("state", "none");
            // The first back end gets the item prefixed with "menu.$". MobileCore gets the bare
            // item.
            e0.i().s("menuEvent", "menu.$" + item, "click", data);
            MobileCore.j(item, data);
        }

        /**
         * The screen string is used as both name and title of the view event.
         */
        public final void trackScreenView(String screen) {
            Map<String, String> data = new HashMap<>();
            data.put("state", "none");
            e0.i().u(screen, screen, "screenView", data, "Views");
            MobileCore.k(screen, data);
        }

    }

    public static final EventTracker DEFAULT = new EventTracker(null);
}
