/*
 * Runs a shared once-per-second inactivity check for a logged-in user. start makes one immediate
 * check through AppPrefs. Then, if the app is in logged-in mode and no timer exists yet, it stores
 * a new java.util.Timer in a static field and schedules an InactivityTask on it. Each tick calls
 * checkInactivity again with a warning callback and a logout callback. Both the logout path and
 * stop cancel the timer and clear the static field, which is what lets a later start create a new
 * one.
 */
package com.quavavia.missinginformation.common;

import android.content.Context;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import timber.log.Timber;

import java.util.Timer;
import java.util.TimerTask;

public final class InactivityTimer {
    /**
     * Null means nothing is scheduled; start only creates a timer while this is null.
     */
    private static Timer timer;
    /**
     * Static entry point; callers reach start and stop through this single Control instance.
     */
    public static final Control Companion = new Control(null);

    public static final Timer getTimer() {
        return timer;
    }

    public static final void setTimer(Timer timer2) {
        timer = timer2;
    }

    public static final class Control {
        private Control() {
        }

        public Control(DefaultConstructorMarker marker) {
            this();
        }

        public final void start(Context context, Function0<Unit> onActive, Function0<Unit> onFailure) {
            Intrinsics.checkNotNullParameter(context, "context");
            // The immediate check wraps the possibly null callbacks, so a null callback just does
            // nothing.
            AppPrefs.getInstance(context).checkInactivity(new ActiveCallback(onActive), new FailureCallback(onFailure));
            AppPrefs prefs = AppPrefs.getInstance(context);
            Intrinsics.checkNotNullExpressionValue(prefs, "MaximusPrefs.instance(context)");
            // Only one timer runs at a time, and only while the user is logged in.
            if (prefs.getCurrentMode() == AppPrefs.AppMode.LoggedInMode && InactivityTimer.getTimer() == null) {
                InactivityTimer.setTimer(new Timer());
                Timer timer = InactivityTimer.getTimer();
                if (timer != null) {
                    // With a delay of 0 and a period of 1000 ms, the first tick runs at once on
                    // the Timer's background thread and then every second. onActive goes into the
                    // task's warning position and onFailure into its logout position.
                    timer.schedule(new InactivityTask(context, onActive, onFailure), 0, 1000);
                }
            }
        }

        /**
         * A cancelled Timer cannot accept new tasks, so the field is cleared to let the next start
         * build a fresh one. Calling stop when no timer exists only sets the field to null.
         */
        public final void stop() {
            Timer timer = InactivityTimer.getTimer();
            if (timer != null) {
                timer.cancel();
            }
            Timer timer2 = InactivityTimer.getTimer();
            if (timer2 != null) {
                timer2.purge();
            }
            InactivityTimer.setTimer(null);
        }

        // Checks the inactivity state once per tick.
        public static final class InactivityTask extends TimerTask {
            final Context context;
            final Function0<Unit> onLogout;
            final Function0<Unit> onWarning;

            public final class LogoutCallback extends Lambda implements Function0 {
                LogoutCallback() {
                    super(0);
                }

                @Override
                public Object invoke() {
                    runCallback();
                    return Unit.INSTANCE;
                }

                public final void runCallback() {
                    Function0 callback = InactivityTask.this.onLogout;
                    if (callback != null) {
                        callback.invoke();
                    }
                    // After the logout callback, the schedule is cancelled and the field cleared.
                    // Ticks stop, and a later start can schedule again without calling stop first.
                    Timer timer = InactivityTimer.getTimer();
                    if (timer != null) {
                        timer.cancel();
                    }
                    InactivityTimer.setTimer(null);
                    Timber.e("INACTIVITY - logged out");
                }
            }

            public final class WarningCallback extends Lambda implements Function0 {
                WarningCallback() {
                    super(0);
                }

                @Override
                public Object invoke() {
                    runCallback();
                    return Unit.INSTANCE;
                }

                public final void runCallback() {
                    Timber.e("INACTIVITY - warning");
                    Function0 callback = InactivityTask.this.onWarning;
                    if (callback != null) {
                        callback.invoke();
                    }
                }
            }

            /**
             * The argument order is warning, then logout; either may be null, and each callback
             * checks for that before invoking.
             */
            InactivityTask(Context context, Function0<Unit> onWarning, Function0<Unit> onLogout) {
                this.context = context;
                this.onWarning = onWarning;
                this.onLogout = onLogout;
            }

            @Override
            public void run() {
                Timber.e("INACTIVITY - tick!");
                // New callback objects are created on every tick, and both read this task's
                // captured callbacks.
                AppPrefs.getInstance(this.context).checkInactivity(new WarningCallback(), new LogoutCallback());
            }
        }

        /**
         * Wraps a nullable callback. With null, invoke() does nothing and still returns Unit.
         */
        static final class FailureCallback extends Lambda implements Function0 {
            final Function0<Unit> callback;

            FailureCallback(Function0<Unit> callback) {
                super(0);
                this.callback = callback;
            }

            @Override
            public Object invoke() {
                runCallback();
                return Unit.INSTANCE;
            }

            public final void runCallback() {
                Function0 function0 = this.callback;
                if (function0 != null) {
                    function0.invoke();
                }
            }
        }

        /**
         * Same null handling as FailureCallback: a null callback makes invoke() a no-op.
         */
        static final class ActiveCallback extends Lambda implements Function0 {
            final Function0<Unit> callback;

            ActiveCallback(Function0<Unit> callback) {
                super(0);
                this.callback = callback;
            }

            @Override
            public Object invoke() {
                runCallback();
                return Unit.INSTANCE;
            }

            public final void runCallback() {
                Function0 function0 = this.callback;
                if (function0 != null) {
                    function0.invoke();
                }
            }
        }
    }
}
