/*
 * Covers the home drawer and the onboarding language toggle. setUp loads reference data (the FAQs
 * and texts) before starting the home activity. Each drawer entry swaps the current fragment, and
 * leaving the dashboard shuts its TextToSpeech down. Logout asks for confirmation: yes sets
 * StartMode and opens onboarding on the terms, no leaves the stored session flag alone. The
 * Spanish toggle restarts onboarding with the server's Spanish texts, and the FAQ list shows at
 * most one answer at a time.
 */
package com.quavavia.missinginformation.fragments;

import static com.quavavia.missinginformation.testing.MemberScreens.click;
import static com.quavavia.missinginformation.testing.MemberScreens.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quavavia.missinginformation.common.AppPrefs;
import com.quavavia.missinginformation.nysoh.R;
import com.quavavia.missinginformation.testing.MemberScreens;
import com.quavavia.missinginformation.ui.activities.HomeActivity;
import com.quavavia.missinginformation.ui.activities.OnboardUserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Issue 11: the drawer's screens, logout, the Spanish texts of the stand-in and the FAQ accordion. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {
    /**
     * Application context from Robolectric, used for prefs and intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The home activity whose drawer entries the tests click.
     */
    private FragmentActivity home;

    @Before
    public void setUp() throws Exception {
        MemberScreens.startWithReference(); // the FAQs and texts of /reference
        home = (FragmentActivity) MemberScreens.start(new Intent(context, HomeActivity.class));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        // Each entry replaces the current fragment; the order visits every screen and ends on
        // login.
        click(home.findViewById(R.id.navContactUs));
        assertTrue(current(home) instanceof ContactFragment);
        click(home.findViewById(R.id.navFaq));
        assertTrue(current(home) instanceof FaqFragment);
        click(home.findViewById(R.id.navDashBoard));
        assertTrue(current(home) instanceof DashboardFragment);
        click(home.findViewById(R.id.navLogin));
        assertTrue(current(home) instanceof LoginFragment);
    }

    @Test
    public void dashboardReleasesItsSpeechEngineWithItsView() {
        assertTrue(current(home) instanceof DashboardFragment);
        click(home.findViewById(R.id.navFaq));
        // Leaving the dashboard must shut down the speech engine it created, the last one
        // Robolectric recorded.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void logoutReturnsToTheTerms() {
        click(home.findViewById(R.id.navLogout));
        MemberScreens.acceptDialog();
        assertEquals(AppPrefs.AppMode.StartMode, AppPrefs.getInstance(context).getCurrentMode());
        // Logout starts onboarding; follow moves to that started activity, which opens on the
        // terms because the mode is StartMode.
        FragmentActivity onboarding = (FragmentActivity) MemberScreens.follow(home);
        assertTrue(current(onboarding) instanceof TermsOfUseFragment);
    }

    @Test
    public void logoutDeclinedStaysLoggedIn() {
        // The test writes a session flag straight into the preference file nysoh_shared, so the
        // check below can show that declining logout leaves it untouched.
        SharedPreferences prefs = context.getSharedPreferences("nysoh_shared", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("session", true).apply();
        click(home.findViewById(R.id.navLogout));
        click(MemberScreens.shownDialog().findViewById(R.id.btnCancel)); // No, stay logged in
        assertTrue(prefs.getBoolean("session", false));
    }

    @Test
    public void spanishShowsTheServersSpanishTexts() {
        AppPrefs.getInstance(context).setCurrentMode(AppPrefs.AppMode.AcceptedTerms);
        FragmentActivity onboarding = (FragmentActivity) MemberScreens.start(new Intent(context, OnboardUserActivity.class));
        click(onboarding.findViewById(R.id.spanishToggle));
        // The toggle does its work asynchronously before starting the next activity, so the test
        // waits for that start before following it.
        MemberScreens.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        FragmentActivity spanish = (FragmentActivity) MemberScreens.follow(onboarding);
        assertEquals("es", AppPrefs.getInstance(context).getCurrentLanguage());
        // The login button text must come from the Spanish texts that were loaded.
        assertEquals("Iniciar sesión", MemberScreens.text(spanish, R.id.btnLogin));
    }

    @Test
    public void faqAccordionOpensOneAnswerAtATime() {
        click(home.findViewById(R.id.navFaq));
        // The list is laid out before and after each click so its rows exist and show the new
        // state.
        RecyclerView list = home.findViewById(R.id.faqList);
        MemberScreens.layout(list);
        assertTrue(list.getChildCount() > 1);

        click(list.getChildAt(0));
        MemberScreens.layout(list);
        // The answer view is found by its tag; tapping the first row shows its answer.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewWithTag("tvAnswer").getVisibility());

        // Tapping the second row opens its answer and hides the first, so only one is open at a
        // time.
        click(list.getChildAt(1));
        MemberScreens.layout(list);
        assertEquals(View.GONE, list.getChildAt(0).findViewWithTag("tvAnswer").getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewWithTag("tvAnswer").getVisibility());
    }
}
