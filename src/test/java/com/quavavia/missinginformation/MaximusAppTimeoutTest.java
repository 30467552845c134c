/*
 * Checks the inactivity logout: each test back-dates the stored last-interaction stamp, then
 * triggers the check through the application's timeout monitor, through AppPrefs directly, or
 * through a touch on the home screen. A logout is confirmed by a new activity being started, the
 * app mode back at StartMode and TermsOfUseFragment on screen. setUp opens the home screen on a
 * freshly reset app with the backend running. tearDown stops the timer, which is reached
 * statically and so outlives a single test.
 */
package com.quavavia.missinginformation;

import static com.quavavia.missinginformation.testing.MemberScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import com.quavavia.missinginformation.common.AppPrefs;
import com.quavavia.missinginformation.common.InactivityTimer;
import com.quavavia.missinginformation.fragments.TermsOfUseFragment;
import com.quavavia.missinginformation.nysoh.R;
import com.quavavia.missinginformation.testing.AppState;
import com.quavavia.missinginformation.testing.Backend;
import com.quavavia.missinginformation.testing.MemberScreens;
import com.quavavia.missinginformation.ui.activities.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;

/**
 * Issue 11, inactivity (defaults 30 + 2 minutes): a logged-in member idle past the timeout is warned, Stay
 * restarts the clock, idle past the extra minutes is logged out to the terms; a touch after expiry does the same.
 * The clock is the last-interaction stamp, back-dated here.
 */
@RunWith(RobolectricTestRunner.class)
public class MaximusAppTimeoutTest {
    /**
     * The application context, whose shared preferences are the ones the app reads, so a stamp
     * written here is what the monitor and AppPrefs see.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // Reset comes before the backend and the home screen so both start from the state it sets.
        AppState.reset();
        Backend.start(); // the REST client on this machine
        home = MemberScreens.start(new Intent(context, HomeActivity.class));
    }

    @After
    public void tearDown() {
        // The timer is reached through a companion and a static getter, so it is process-wide;
        // without stopping it a running clock could fire during the next test.
        InactivityTimer.Companion.stop();
    }

    /**
     * Writes a last-interaction stamp the given minutes in the past, in local time as yyyy-MM-dd
     * HH:mm:ss; for example idleFor(31) at 12:00:00 writes 11:29:00, one minute past the default
     * 30. The L suffix keeps minutes * 60_000 in long arithmetic.
     */
    private void idleFor(int minutes) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - minutes * 60_000L));
        // apply() updates the in-memory preferences at once, so the next check already sees the
        // new stamp even before it is written to disk.
        context.getSharedPreferences("nysoh_shared", Context.MODE_PRIVATE).edit().putString("inactivity_logout", stamp).apply();
    }

    private void assertBackAtTheTerms() {
        // The logout shows up first as a started activity, so the mode and the screen are only
        // checked once one is queued.
        MemberScreens.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(AppPrefs.AppMode.StartMode, AppPrefs.getInstance(context).getCurrentMode());
        FragmentActivity onboarding = (FragmentActivity) MemberScreens.follow(home);
        assertTrue(MemberScreens.current(onboarding) instanceof TermsOfUseFragment);
    }

    @Test
    public void warningThenStayThenLogout() throws InterruptedException {
        // 31 minutes is past the 30-minute timeout but inside the 2 extra minutes, so the
        // monitor's first check warns instead of logging out.
        idleFor(31);
        // as the login starts it
        ((MaximusApp) home.getApplication()).startTimeoutMonitor();
        // The warning is recognised by its message text, not by a dialog type.
        MemberScreens.waitUntil(() -> context.getString(R.string.timeout_warning).equals(MemberScreens.dialogMessage()));

        // Stay is expected to write a fresh stamp, so the 31-minute stamp no longer counts.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel)); // Stay
        Thread.sleep(1_500); // a tick or two of the restarted clock
        // Runs the pending main-thread work, such as the dialog being dismissed, before checking
        // that no dialog is left.
        MemberScreens.idle();
        assertNull(MemberScreens.dialogMessage());

        // warned again and left alone until the extra minutes are over: logged out, the warning gone
        idleFor(31);
        MemberScreens.waitUntil(() -> MemberScreens.dialogMessage() != null);
        // Kept so the test can later see that this very dialog was closed by the logout.
        Dialog warning = ShadowDialog.getLatestDialog();
        // 33 minutes is past 30 + 2, so the next tick logs out instead of warning again.
        idleFor(33);
        assertBackAtTheTerms();
        // A warning still open over the terms screen would fail here.
        assertFalse(warning.isShowing());
        MemberScreens.waitUntil(() -> InactivityTimer.getTimer() == null); // stopped by the logout
    }

    @Test
    public void idleForOverAnHourIsStillExpired() {
        AppPrefs prefs = AppPrefs.getInstance(context);
        idleFor(65);
        assertTrue(prefs.isInactivityTimedOut());
        // A one-element array, because the lambda may only capture an effectively final local but
        // may still set the element.
        boolean[] loggedOut = {false};
        // Calls the check directly with two Kotlin callbacks that must return Unit; the first does
        // nothing here and the second records that the logout path ran.
        prefs.checkInactivity(() -> Unit.INSTANCE, () -> {
            loggedOut[0] = true;
            return Unit.INSTANCE;
        });
        assertTrue(loggedOut[0]);
    }

    @Test
    public void touchAfterExpiryLogsOut() {
        // 33 minutes is past the 32-minute total and no monitor has been started, so only the
        // touch handling can cause the logout.
        idleFor(33);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) with no meta state; down time and event time are both
        // the current uptime, as for a fresh tap.
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertBackAtTheTerms();
    }
}
