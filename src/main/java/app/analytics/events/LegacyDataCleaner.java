/*
 * Compares the stored event count with the limit in effect when the task runs, and calls
 * trimEvents only when the count is over it.
 */
package app.analytics.events;

/**
 * Runs once at start-up: events stored by an earlier run beyond the current MAX_PERSISTED_EVENTS
 * (say, before the limit was lowered) are dropped, oldest first.
 */
class LegacyDataCleaner extends SafeTask<Void> {
    private final WebtrendsCollector collector;

    protected LegacyDataCleaner(WebtrendsCollector collector) {
        this.collector = collector;
    }

    @Override
    protected Void doInBackground() {
        EventStore store = collector.getEventStore();
        // The unboxing cast holds because this key's default is an Integer and ConfigStore stores
        // only values parsed to Integer for it.
        int limit = (Integer) SettingKey.MAX_PERSISTED_EVENTS.getValue();
        if (store.getEventCount() > limit) {
            // Example: with 1200 stored and a limit of 1000, this calls trimEvents(1000); with
            // exactly 1000 it does nothing.
            store.trimEvents(limit);
        }
        return null;
    }
}
