/*
 * Keeps a remote-config poll running on one background thread and restarts it whenever the poll
 * interval or enabled setting changes. The constructor starts polling at once and then observes
 * the settings store. Every RcsPollTask shares the same WTRcs preference store, gate and settings,
 * and the single thread runs polls one at a time.
 */
package app.analytics.events;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class RcsScheduler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture pollFuture;
    
    private final PrefsStore storage;
    private final WebtrendsCollector session;
    private final ConfigStore settings;
    private final Context context;
    private final SendGate gate;

    protected RcsScheduler(WebtrendsCollector session, SendGate gate) {
        this.session = session;
        this.settings = session.getDataStore();
        this.context = session.getContext();
        this.gate = gate;
        this.storage = new PrefsStore("WTRcs", context);
        restartPolling();
        
        settings.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object key) {
                // Notifications are cast to SettingKey; keys other than the two below are ignored.
                SettingKey changedKey = (SettingKey) key;
                if (changedKey == SettingKey.RCS_POLL_INTERVAL_MILLIS || changedKey == SettingKey.RCS_ENABLED) {
                    restartPolling();
                }
            }
        });
    }

    /**
     * Cancelling with false lets a poll already running finish. When enabled, one poll runs at
     * once and the repeating poll starts one interval later: with 60000 ms, runs happen at 0, 60
     * and 120 s and so on. The immediate run is not held in pollFuture, so a later restart cannot
     * cancel it, and disabling only cancels.
     */
    private void restartPolling() {
        if (pollFuture != null) {
            pollFuture.cancel(false);
        }
        
        if ((Boolean) SettingKey.RCS_ENABLED.getValue()) {
            executor.submit((Runnable) new RcsPollTask(session, context, settings, gate, storage));
            long pollInterval = (long)(Integer) SettingKey.RCS_POLL_INTERVAL_MILLIS.getValue();
            pollFuture = executor.scheduleAtFixedRate(new RcsPollTask(session, context, settings, gate, storage), pollInterval, pollInterval, TimeUnit.MILLISECONDS);
        }
    }
    
}
