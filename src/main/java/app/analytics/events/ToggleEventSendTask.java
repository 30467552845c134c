/*
 * Forwards its flag to the send scheduler that CollectorInitTask set with setEventHandler, and
 * keeps no other state.
 */
package app.analytics.events;

/**
 * Starts a send window now: with sendAll every stored event, else one EVENTS_PER_SEND batch.
 */
class ToggleEventSendTask extends SafeTask<Void> {
    private final WebtrendsCollector collector;
    private final boolean sendAll;

    protected ToggleEventSendTask(WebtrendsCollector collector, boolean sendAll) {
        this.collector = collector;
        this.sendAll = sendAll;
    }

    @Override
    protected Void doInBackground() {
        collector.getEventHandler().scheduleSend(sendAll);
        return null;
    }
}
