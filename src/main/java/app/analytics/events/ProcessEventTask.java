/*
 * Carries one event's params and a send flag into the background. The same QueryParams object
 * passes first to getHandler().tagEvent and then to getEventStore().addEvent, so whatever tagEvent
 * adds is what gets stored. scheduleSend runs only when triggerSync is set.
 */
package app.analytics.events;

/**
 * The path of every tracked event: it is stamped with the visitor and session fields, then stored
 * in the queue, whose observer may start a send. With triggerSync a send window is asked for now.
 * Events are stored even while collection is disabled; only the sending waits.
 */
class ProcessEventTask extends SafeTask<Void> {
    private final QueryParams data;
    private final WebtrendsCollector collector;
    private final boolean triggerSync;

    protected ProcessEventTask(QueryParams data, WebtrendsCollector collector, boolean triggerSync) {
        this.data = data;
        this.collector = collector;
        this.triggerSync = triggerSync;
    }

    protected ProcessEventTask(QueryParams data, WebtrendsCollector collector) {
        // This form never asks for a send.
        this(data, collector, false);
    }

    @Override
    protected Void doInBackground() {
        collector.getHandler().tagEvent(data);
        collector.getEventStore().addEvent(data);
        if (triggerSync) {
            // false asks for one batch, not every stored event, matching ToggleEventSendTask's
            // sendAll flag.
            collector.getEventHandler().scheduleSend(false);
        }
        return null;
    }
}
