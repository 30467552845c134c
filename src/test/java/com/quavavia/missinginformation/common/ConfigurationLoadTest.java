/*
 * Loads the configuration from the backend with the real API client, applies it through
 * AppPrefs.applyConfig, and checks the effect. The effect is read back both from the raw shared
 * preferences and through AppPrefs getters: inactivity minutes, image limit, language, outage flag
 * and the login-attempt limit.
 */
package com.quavavia.missinginformation.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavavia.missinginformation.api.ApiClient;
import com.quavavia.missinginformation.api.ConfigurationResponse;
import com.quavavia.missinginformation.testing.AppState;
import com.quavavia.missinginformation.testing.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationLoadTest {
    @Before
    public void setUp() throws Exception {
        AppState.reset();
        Backend.start();
    }

    // Expected values are those of stubs/backend/data/configuration.json.
    @Test
    public void configurationFromServerSetsTimeoutsImageLimitAndAttempts() {
        Context context = RuntimeEnvironment.getApplication();
        // blockingFirst waits for the first emitted response, so the test continues only once the
        // call has finished.
        ConfigurationResponse configuration = ApiClient.getApiService(context).configuration().blockingFirst();
        AppPrefs prefs = AppPrefs.getInstance(context);

        prefs.applyConfig(configuration.getProperties());

        SharedPreferences stored = context.getSharedPreferences("nysoh_shared", Context.MODE_PRIVATE);
        // A default of 0 makes a missing key fail the assertion instead of passing on a default
        // value.
        assertEquals(15, stored.getInt("minutes_inactivity", 0));
        assertEquals(3, stored.getInt("minutes_inactivity_extra", 0));
        assertEquals(8, prefs.getMaxImagesAllowable());
        assertEquals("en", prefs.getCurrentLanguage());
        assertFalse(prefs.outageActive);
        // MAX_CONSUMER_VALIDATION_ATTEMPTS is 5: the fifth failed attempt, not the third, locks.
        for (int attempt = 1; attempt < 5; attempt++) {
            assertFalse(prefs.registerLoginAttempt());
        }
        assertTrue(prefs.registerLoginAttempt());
    }
}
