/*
 * Drives event sending on one background thread: a repeating EventSendTask runs every sendInterval
 * milliseconds, and an extra send is queued whenever the event store holds flushThreshold events
 * or more. Changes to the three related settings recompute both values and replace the repeating
 * task. EventSendTask reads the store, gate, context and paused flag back through the getters.
 */
package app.analytics.events;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class SendScheduler {

    /**
     * A single thread means periodic and on-demand sends never run at the same time.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(); // 发送线程
    private final Context context;
    private final SendGate network;
    private int sendInterval; // 发送间隔
    private int flushThreshold; // 队列滿時通訊
    private WebtrendsCollector services;
    private final EventStore eventStore;
    private final ConfigStore settings;
    private boolean paused;
    private ScheduledFuture sendTask;

    protected SendScheduler(WebtrendsCollector services, SendGate network) {
        this.services = services;
        this.settings = services.getDataStore();
        this.context = services.getContext();
        this.eventStore = services.getEventStore();
        this.network = network;

        reloadSettings();

        /**
         * 監聽設置變化
         */
        settings.addObserver(new Observer() {

            @Override
            public void update(Observable observable, Object data) {
                // Observers of settings must pass a SettingKey as data; keys other than the three
                // below are ignored.
                SettingKey key = (SettingKey) data;

                if (key == SettingKey.MAX_PERSISTED_EVENTS
                        || key == SettingKey.AUTO_SEND_THRESHOLD_PERCENT
                        || key == SettingKey.SEND_INTERVAL_MILLIS) {

                    reloadSettings();

                    if (sendTask != null) {
                        // cancel(false) lets a send already in progress finish; the new task
                        // starts at once with the new interval.
                        sendTask.cancel(false);
                    }

                    sendTask = executor.scheduleAtFixedRate(
                            new EventSendTask(false, services, SendScheduler.this), 0,
                            sendInterval, TimeUnit.MILLISECONDS);
                }
            }
        });

        /**
         * 監聽EventStore
         */
        eventStore.addObserver(new Observer() {

            @Override
            public void update(Observable observable, Object data) {
                int eventCount = eventStore.getEventCount();

                // Runs on each store notification, so every change while the count stays at or
                // above the threshold queues another send of one EVENTS_PER_SEND batch.
                if (eventCount >= flushThreshold) {
                    scheduleSend(false);
                }
            }
        });

        sendTask = executor.scheduleAtFixedRate(
                new EventSendTask(false, services, SendScheduler.this), 0,
                sendInterval, TimeUnit.MILLISECONDS);
    }

    private void reloadSettings() {
        // The threshold is the product truncated toward zero, e.g. 1000 persisted events at 0.8
        // gives 800.
        flushThreshold = (int) ((Integer) SettingKey.MAX_PERSISTED_EVENTS
                .getValue() * (Double) SettingKey.AUTO_SEND_THRESHOLD_PERCENT
                .getValue());
        sendInterval = (Integer) SettingKey.SEND_INTERVAL_MILLIS.getValue();
    }

    protected Context getContext() {
        return this.context;
    }

    protected EventStore getEventStore() {
        return this.eventStore;
    }

    protected SendGate getNetwork() {
        return this.network;
    }

    protected boolean getPaused() {
        return this.paused;
    }

    protected void pause() {
        this.paused = true;
    }

    protected void resume() {
        this.paused = false;
    }

    /**
     * 新建手動發送任務
     */
    protected void scheduleSend(boolean force) {
        // force becomes sendAll: true drains the whole store, false sends one EVENTS_PER_SEND
        // batch.
        executor.submit((Runnable) new EventSendTask(force, services, this));
    }
}
