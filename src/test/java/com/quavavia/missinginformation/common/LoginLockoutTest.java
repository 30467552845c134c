/*
 * Checks the login lockout by seeding the stored attempt history and block time directly, then
 * calling registerLoginAttempt and isAccountBlocked. Attempts are stored as a JSON array of
 * yyyy-MM-dd HH:mm:ss local-time stamps under login_attempts, and a block as one such stamp under
 * account_blocked_time. registerLoginAttempt returns true on the attempt that locks.
 */
package com.quavavia.missinginformation.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavavia.missinginformation.testing.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The login lockout with its defaults: 3 failed attempts within 10 minutes lock the login for 30 minutes. */
@RunWith(RobolectricTestRunner.class)
public class LoginLockoutTest {
    /**
     * Set in setUp after the reset, so each test reads the prefs in the state the reset leaves.
     */
    private Context context;
    private SharedPreferences stored;

    @Before
    public void setUp() {
        AppState.reset();
        context = RuntimeEnvironment.getApplication();
        stored = context.getSharedPreferences("nysoh_shared", Context.MODE_PRIVATE);
    }

    /**
     * Formats a moment the given minutes in the past the way the seeded stamps are stored, for
     * example minutesAgo(15) at 10:00:00 gives 09:45:00 of that day.
     */
    private static String minutesAgo(int minutes) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - minutes * 60_000L));
    }

    @Test
    public void onlyAttemptsWithinTenMinutesLock() {
        AppPrefs prefs = AppPrefs.getInstance(context);
        // Two attempts 20 and 15 minutes old are both outside the 10-minute window, so the new
        // attempt is the only one that counts and does not lock.
        stored.edit().putString("login_attempts", "[\"" + minutesAgo(20) + "\",\"" + minutesAgo(15) + "\"]").apply();
        assertFalse(prefs.registerLoginAttempt());

        // The three calls after this lock only on the third, so clearing the block here also
        // starts the count afresh.
        prefs.setAccountBlocked(false);
        assertFalse(prefs.registerLoginAttempt());
        assertFalse(prefs.registerLoginAttempt());
        // Third attempt within the window: 3 of 3 allowed, so this one locks.
        assertTrue(prefs.registerLoginAttempt());
    }

    @Test
    public void anOldAttemptDoesNotKeepThreeQuickOnesFromLocking() {
        AppPrefs prefs = AppPrefs.getInstance(context);
        // One attempt 60 minutes old plus three new ones: only the three new ones count, and the
        // third of them locks.
        stored.edit().putString("login_attempts", "[\"" + minutesAgo(60) + "\"]").apply();
        assertFalse(prefs.registerLoginAttempt());
        assertFalse(prefs.registerLoginAttempt());
        assertTrue(prefs.registerLoginAttempt());
    }

    @Test
    public void lockoutLastsTheWaitTimeOnly() {
        AppPrefs prefs = AppPrefs.getInstance(context);
        // A block that began 10 minutes ago is still inside the 30-minute wait.
        stored.edit().putString("account_blocked_time", minutesAgo(10)).apply();
        assertTrue(prefs.isAccountBlocked());

        // 75 minutes is past the 30-minute wait, so the block is over.
        stored.edit().putString("account_blocked_time", minutesAgo(75)).apply();
        assertFalse(prefs.isAccountBlocked());
        // The expired block time is removed by the check itself, not just ignored.
        assertFalse(stored.contains("account_blocked_time"));
    }
}
