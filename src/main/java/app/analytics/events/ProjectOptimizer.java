package app.analytics.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ProjectOptimizer handles polling for project data on a timer.
 */
class ProjectOptimizer {
    /**
     * Timer used to schedule request tasks.
     */
    private Timer pollTimer;

    /**
     * True if actively polling.
     */
    private volatile boolean polling;

    /**
     * Location stack which filters out outgoing redundant requests.
     */
    private List<String> pendingLocations;


    /** Data store used to read polling intervals etc */
    private ConfigStore settings;


    /**
     * Creates an optimizer object.
     * @param settings collector data store
     */
    protected ProjectOptimizer(ConfigStore settings) {

        this.settings = settings;
        // Restarts polling when the interval or locations setting changes, so the new values are
        // read. It does nothing while idle. The notification argument must be a SettingKey, or the
        // cast throws.
        this.settings.addObserver(
           new Observer() {
               @Override
               public void update(Observable observable, Object o) {
                   SettingKey key = (SettingKey)o;

                   if ( (key == SettingKey.OPTIMIZE_POLL_INTERVAL_MILLISECONDS ||
                         key == SettingKey.OPTIMIZE_PROJECT_LOCATIONS) &&
                         ProjectOptimizer.this.polling ) {
                        ProjectOptimizer.this.stopPolling();
                        ProjectOptimizer.this.startPolling();
                   }
               }
           }
        );

        this.pendingLocations = new ArrayList<String>();
    }


    /**
     * Adds the provided location to the pending locations if asked to and it is
     * non-empty and not yet pending; removes it when asked to remove.
     * @param location Location to remove or add
     * @param add true to add, false to remove
     * @return true if the item was added else false
     */
    private synchronized boolean updatePendingLocation(final String location, boolean add) {
        // Synchronized because the timer thread adds locations while request callbacks remove
        // them.
        boolean didAdd = false;

        if ( add && !Strings.isNullOrEmpty(location) && !this.pendingLocations.contains(location) ) {
            this.pendingLocations.add(location);
            didAdd = true;
        } else if (!add) {
            this.pendingLocations.remove(location);
        }

        return didAdd;
    }


    /**
     * Stops polling and clears the timer.
     */
    private void stopPolling() {
        // Only reached while polling, when pollTimer is set. cancel stops future runs, and purge
        // drops the cancelled task from the timer's queue.
        this.pollTimer.cancel();
        this.pollTimer.purge();
        this.pollTimer = null;
        this.polling = false;
    }


    /**
     * Called by task timer to execute a project data pull
     */
    private void pollProjects() {
        // Ensure the wt_opt_account_guid has been set
        String guid = WebtrendsCollector.getInstance().fetchValue("wt_opt_account_guid");
        // No requests are made until the account guid is non-empty.
        if ( guid == null || guid.length() == 0 ) {
            return;
        }

        // Only request while polling is active
        if ( this.polling ) {
            // Grab all locations and poll.
            String locations = (String) this.settings.getDefaultValue("wt_opt_project_locations");
            // Splits on runs of commas and whitespace, so "a, b c" gives a, b and c. A leading
            // separator yields an empty first piece, which updatePendingLocation refuses to add.
            String[] pieces = locations.split("[,\\s]+");

            for ( String location : pieces ) {
                // A request is enqueued only when the location was newly added to the pending
                // list.
                if ( this.updatePendingLocation(location, true) ) {
                    OptimizeRequestTask req = new OptimizeRequestTask(SdkCore.getInstance());
                    req.pageUrl = location;
                    req.listener = new OptimizeRequestTask.ResponseListener() {
                        @Override
                        public void onResponse(OptimizeRequestTask task, ProjectData result, String responseBody) {
                            // The request is done; drop its location from the pending ones.
                            ProjectOptimizer.this.updatePendingLocation(task.pageUrl, false);
                        }
                    };

                    SdkCore.getInstance().getDispatcher().enqueue(req);
                }
            }
        }
    }


    /**
     * Starts polling...
     */
    private void startPolling() {
        this.pollTimer = new Timer();
        // Set before scheduling, so the first poll, which runs at once, sees it.
        this.polling = true;
        // A zero delay runs the first poll at once. The interval setting must be a numeric string,
        // or Long.valueOf throws.
        this.pollTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                    ProjectOptimizer.this.pollProjects();
                    }
                },
                // Start immediately
                0,
                // Poll at interval
                Long.valueOf((String) this.settings.getDefaultValue("wt_opt_poll_interval_millis"))
        );
    }

    /**
     * Starts polling only if not actively polled.
     */
    protected void startPollingIfIdle() {
        if ( !this.polling ) {
            this.startPolling();
        }
    }
}
