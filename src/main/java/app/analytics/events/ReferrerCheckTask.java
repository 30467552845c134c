/*
 * Only logs the installer package name and changes no state.
 */
package app.analytics.events;

import android.content.Context;

/**
 * Runs once at start-up: logs which store installed the app (null for a side-loaded install).
 */
class ReferrerCheckTask extends SafeTask<Void> {
    private final WebtrendsCollector collector;

    protected ReferrerCheckTask(WebtrendsCollector collector) {
        this.collector = collector;
    }

    @Override
    protected Void doInBackground() {
        Context context = collector.getContext();
        // String concatenation prints a missing installer as null.
        DebugLog.info("Installed by: " + context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        return null;
    }
}
