/*
 * Logs each typed report from the collector's tasks as one debug-log line through a single shared
 * instance. Nothing is stored or forwarded.
 */
package app.analytics.events;

/**
 * Debug hook: the collector's tasks report what they did (config loaded, init done, a config value
 * read, the bytes of an HTTP POST); each report goes to the debug log.
 */
class EventDispatcher {
    private static final EventDispatcher instance = new EventDispatcher();

    protected enum EventType {LOAD_CONFIG, INITIALIZE, GET_CONFIG_VALUE, HTTP_POST}

    protected static EventDispatcher getInstance() {
        return instance;
    }

    protected void dispatch(EventType type, Object value) {
        // A byte array is logged by its length only. Other values are concatenated, so null prints
        // as null.
        DebugLog.debug("Event " + type + (value instanceof byte[] ? ": " + ((byte[]) value).length + " bytes" : ": " + value));
    }
}
