package com.quavavia.missinginformation.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavavia.missinginformation.testing.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

/** With the defaults (30 + 2 minutes), a logged-in user idle for 31 minutes is warned, one idle for 61 is logged out. */
@RunWith(RobolectricTestRunner.class)
public class InactivityTimerTest {
    private final AtomicInteger warnings = new AtomicInteger();
    private final AtomicInteger logouts = new AtomicInteger();
    private Context context;

    @Before
    public void setUp() {
        AppState.reset();
        context = RuntimeEnvironment.getApplication();
        AppPrefs.getInstance(context).setCurrentMode(AppPrefs.AppMode.LoggedInMode);
    }

    @After
    public void tearDown() {
        InactivityTimer.Companion.stop();
    }

    private void idleFor(int minutes) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - minutes * 60_000L));
        context.getSharedPreferences("nysoh_shared", Context.MODE_PRIVATE).edit().putString("inactivity_logout", stamp).apply();
        InactivityTimer.Companion.stop();
        InactivityTimer.Companion.start(context, () -> {
            warnings.incrementAndGet();
            return Unit.INSTANCE;
        }, () -> {
            logouts.incrementAndGet();
            return Unit.INSTANCE;
        });
    }

    @Test
    public void warnsAfterTheTimeoutAndLogsOutAfterTheExtraTime() {
        idleFor(31);
        assertTrue(warnings.get() >= 1);
        assertEquals(0, logouts.get());

        idleFor(61);
        assertTrue(logouts.get() >= 1);
    }
}
