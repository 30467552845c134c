/*
 * Checks two effects of stored localization data on the onboarding screen. A server text saved in
 * Realm overrides the bundled string once the loader reloads. A language saved in AppPrefs changes
 * only the activity's own configuration. AppState.reset runs before each test, so singletons and
 * the custom-string map from earlier tests do not leak in.
 */
package com.quavavia.missinginformation.localization;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.Button;

import com.quavavia.missinginformation.common.AppPrefs;
import com.quavavia.missinginformation.nysoh.R;
import com.quavavia.missinginformation.testing.AppState;
import com.quavavia.missinginformation.ui.activities.OnboardUserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import io.realm.Realm;

/** A text the server sent (stored under the lowercased key) replaces the bundled string of that name in inflated layouts. */
@RunWith(RobolectricTestRunner.class)
public class LocalizedResourcesTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void storedServerTextReplacesBundledStringInLayout() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // The value carries an escaped ampersand; the first assertion expects it decoded to a
            // plain "&" on the button.
            realm.executeTransaction(r -> r.insert(Collections.singletonList(new KeyValueEntity("nav_faq", "Questions &amp; answers"))));
        }
        // The reload comes after the insert and before the activity is built, so the loader holds
        // the new row when the layout inflates.
        LocalizedResources.loader.reloadStrings();

        OnboardUserActivity activity = Robolectric.buildActivity(OnboardUserActivity.class).setup().get();

        assertEquals("Questions & answers", ((Button) activity.findViewById(R.id.navFaq)).getText().toString());
        // navLogin has no stored text, so it keeps its bundled string; this shows the override is
        // per key.
        assertEquals("Log in", ((Button) activity.findViewById(R.id.navLogin)).getText().toString());
    }

    @Test
    public void storedLanguageSetsTheScreensLocaleAndNotTheApps() {
        Context app = RuntimeEnvironment.getApplication();
        AppPrefs.getInstance(app).setCurrentLanguage("es");

        OnboardUserActivity activity = Robolectric.buildActivity(OnboardUserActivity.class).setup().get();

        assertEquals("es", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The application context still reports English, so the stored language is applied per
        // activity.
        assertEquals("en", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
