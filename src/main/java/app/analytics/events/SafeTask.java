/*
 * Base for background tasks. execute runs doInBackground and dispatches the result through
 * EventDispatcher under getTaskType, unless the type is null or cancel was called, and it logs any
 * Throwable instead of throwing. call and run both go through execute, so a task works as either a
 * Callable or a Runnable.
 */
package app.analytics.events;

import java.util.concurrent.Callable;

abstract class SafeTask<T> implements Callable<T>, Runnable {

    private boolean cancelled = false;

    protected boolean shouldSkip() {
        return false;
    }

    /**
     * Only stops the dispatch; doInBackground still runs.
     */
    protected void cancel() {
        this.cancelled = true;
    }

    public T execute() {
        T value = null;

        try {
            if ((Boolean) SettingKey.ENABLED.getValue() || !shouldSkip()) {
                value = this.doInBackground();

                if (this.getTaskType() != null && !this.cancelled)
                    EventDispatcher.getInstance().dispatch(this.getTaskType(), value);
            }
        } catch (Throwable throwable) {
            DebugLog.error("Unable to run debug task", throwable);
        }

        return value;
    }

    @Override
    public T call() {
        return this.execute();
    }

    protected EventDispatcher.EventType getTaskType() {
        return null;
    }

    protected abstract T doInBackground();

    @Override
    public void run() {
        this.execute();
    }

}
