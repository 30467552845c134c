/*
 * Sends the app's analytics events to two backends at once: each EventTracker method builds a
 * String map and passes it to the WebtrendsCollector singleton and to MobileCore. Callers share
 * the one instance in DEFAULT. The other button entry points all end in trackButtonClick.
 */
package com.quavavia.missinginformation.common;

import app.analytics.events.WebtrendsCollector;

import com.adobe.marketing.mobile.MobileCore;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {

    public static final class EventTracker {
        private EventTracker() {
        }

        public EventTracker(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Default-argument entry. Bit 4 of defaultsMask marks document as omitted, so mask 4 sends
         * null and mask 0 keeps the document passed in. No other bit is tested, and handler is not
         * read.
         */
        public static void trackButtonClickDefault(EventTracker tracker, String screen, String button, String document, int defaultsMask, Object handler) {
            if (((defaultsMask & 4) != 0)) {
                document = null;
            }

            tracker.trackButtonClick(screen, button, document);
        }

        /**
         * The map always holds screen, and holds document only when it is non-null. The button
         * becomes both the link name and the MobileCore action name.
         */
        public final void trackButtonClick(String screen, String button, String document) {
            Map<String, String> data = new HashMap<>();
            data.put("screen", screen);
            if (document != null) {
                data.put("document", document);
            }

            WebtrendsCollector.getInstance().trackLink("buttonClicked", button, "click", data);
            MobileCore.trackAction(button, data);
        }

        /** The screens' call without a document (the document left at its default, null). */
        public final void trackButtonClick(String screen, String button) {
            trackButtonClick(screen, button, null);
        }

        /** The preview screen's name for trackButtonClick. */
        public final void trackEvent(String screen, String button, String document) {
            trackButtonClick(screen, button, document);
        }

        public final void trackMenuEvent(String item) {
            Map data = new HashMap<>();
            data.put("state", "none");
            // The link name gets a prefix, so item FAQs gives menu.$FAQs, while MobileCore
            // receives the bare item.
            WebtrendsCollector.getInstance().trackLink("menuEvent", "menu.$" + item, "click", data);
            MobileCore.trackAction(item, data);
        }

        public final void trackScreenView(String screen) {
            Map<String, String> data = new HashMap<>();
            data.put("state", "none");
            // The screen fills both leading arguments of trackCustom and is also the MobileCore
            // state name.
            WebtrendsCollector.getInstance().trackCustom(screen, screen, "screenView", data, "Views");
            MobileCore.trackState(screen, data);
        }

    }

    public static final EventTracker DEFAULT = new EventTracker(null);
}
