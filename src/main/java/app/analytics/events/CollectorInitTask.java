/*
 * Builds the collector's working parts in the background, in a fixed order: device info, session
 * tracker, event store, HTTP requester, then the send and RCS schedulers. Each part is handed to
 * the collector through a setter as soon as it exists. The schedulers are built last and take the
 * collector itself.
 */
package app.analytics.events;

import android.content.Context;

/**
 * INITIALIZE task. ConfigLoadTask must have run first so getDataStore is set, because
 * SessionTracker and EventStore both take it.
 */
class CollectorInitTask extends SafeTask<Void>
{
    private final WebtrendsCollector dispatcher;

    protected CollectorInitTask(WebtrendsCollector sdk)
    {
        this.dispatcher = sdk;
    }

    @Override
    protected EventDispatcher.EventType getTaskType()
    {
        return EventDispatcher.EventType.INITIALIZE;
    }

    @Override
    protected Void doInBackground()
    {
        try
        {
            ConfigStore settings = dispatcher.getDataStore();
            Context context = dispatcher.getContext();
            // Runs first, so DeviceInfo's static app name and version are filled in before any
            // later part is built.
            DeviceInfo.init(context);

            SessionTracker handler = new SessionTracker(context, settings);
            dispatcher.setHandler(handler);

            EventStore eventStore = new EventStore(context, settings);
            dispatcher.setEventStore(eventStore);

            // One SendGate is shared by the send scheduler and the RCS scheduler.
            SendGate throttler = new SendGate(context);

            HttpRequester endPoint = new HttpRequester();

            dispatcher.setConfig(endPoint);

            SendScheduler sendTask = new SendScheduler(dispatcher, throttler);
            dispatcher.setEventHandler(sendTask);
            RcsScheduler rcsScheduler = new RcsScheduler(dispatcher, throttler);
            dispatcher.setExtra(rcsScheduler);
        }
        catch (Exception e)
        {
            // Any failure shuts the collector down before rethrowing, so the collector is not left
            // running with only some parts set. Only unchecked exceptions can reach this rethrow.
            DebugLog.error("Error initializing SDK", e);
            dispatcher.shutdown();

            throw e;
        }

        return null;
    }
}
