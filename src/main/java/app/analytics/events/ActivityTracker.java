/*
 * Reports each activity's lifecycle to the collector, keyed by the activity's simple class name,
 * always with null as the second argument. Start, resume, pause and stop each make one call to a
 * different collector method. Only the pause call passes true as the third argument. Create,
 * save-state and destroy report nothing.
 */
package app.analytics.events;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by WebtrendsCollector.setApplication: each activity's start, resume, pause and stop
 * becomes an activity event named after the activity class. A pause asks for a send, as the app may
 * be leaving the foreground.
 */
class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // getSimpleName drops the package, so two activities with the same simple name in
        // different packages report under one name.
        WebtrendsCollector.getInstance().trackScreenView(activity.getClass().getSimpleName(), null, false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        WebtrendsCollector.getInstance().trackScreenWithFlag(activity.getClass().getSimpleName(), null, false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // This is the only callback that passes true.
        WebtrendsCollector.getInstance().trackWithFlag(activity.getClass().getSimpleName(), null, true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        WebtrendsCollector.getInstance().buildAndQueue(activity.getClass().getSimpleName(), null, false);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
