/*
 * Tests onboarding: accepting the terms and the two login steps against the backend's answers for
 * a verified member, an ambiguous one and repeated failures. setUp resets app state and starts the
 * backend before fetching AppPrefs; tearDown stops the inactivity timer that a successful login
 * starts. openLogin sets the AcceptedTerms mode before starting onboarding so it opens on the
 * login screen. enterStep1 fills the names and email and moves to step 2, and logIn fills step-2
 * fields given as id and text pairs, presses login and waits until the loading view hides.
 */
package com.quavavia.missinginformation.fragments;

import static com.quavavia.missinginformation.testing.MemberScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.quavavia.missinginformation.common.AppPrefs;
import com.quavavia.missinginformation.common.InactivityTimer;
import com.quavavia.missinginformation.nysoh.R;
import com.quavavia.missinginformation.testing.AppState;
import com.quavavia.missinginformation.testing.Backend;
import com.quavavia.missinginformation.testing.MemberScreens;
import com.quavavia.missinginformation.ui.activities.HomeActivity;
import com.quavavia.missinginformation.ui.activities.OnboardUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 7: terms, the two login steps and the four answers of POST /consumer (people of stubs/backend/data/consumers.json). */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * Application context from Robolectric, used for prefs and string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private AppPrefs prefs;

    @Before
    public void setUp() throws Exception {
        // The reset comes before the backend and before prefs is fetched, so each test reads fresh
        // state.
        AppState.reset();
        Backend.start();
        prefs = AppPrefs.getInstance(context);
    }

    @After
    public void tearDown() {
        // A successful login starts this timer (checked in the verified-member test); stopping it
        // keeps it from running into the next test.
        InactivityTimer.Companion.stop();
    }

    private View openLogin() {
        // Onboarding picks its first screen from this mode, so it must be set before the activity
        // starts.
        prefs.setCurrentMode(AppPrefs.AppMode.AcceptedTerms);
        FragmentActivity activity = (FragmentActivity) MemberScreens.start(new Intent(context, OnboardUserActivity.class));
        LoginFragment login = (LoginFragment) MemberScreens.current(activity);
        return login.requireView();
    }

    private void enterStep1(View login, String first, String last) {
        ((EditText) login.findViewById(R.id.firstName)).setText(first);
        ((EditText) login.findViewById(R.id.lastName)).setText(last);
        ((EditText) login.findViewById(R.id.email)).setText("member@example.org");
        click(login.findViewById(R.id.btnNext));
    }

    /** Fills the given step-2 fields (id, text pairs) and logs in; returns once the answer is handled. */
    private void logIn(View login, Object... fields) {
        // fields alternates view ids and texts; an odd count makes fields[i + 1] throw out of
        // bounds.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) login.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        Button loginButton = login.findViewById(R.id.btnLogin);
        // An enabled button shows the step-2 form accepted the entered fields.
        assertTrue(loginButton.isEnabled());
        click(loginButton);
        View loading = login.findViewById(R.id.loading);
        // A hidden loading view marks the server's answer as handled.
        MemberScreens.waitUntil(() -> loading.getVisibility() == View.GONE);
    }

    @Test
    public void acceptingTheTermsOpensTheLogin() {
        // where the start-up leaves a new user
        prefs.setCurrentMode(AppPrefs.AppMode.StartMode);
        Activity activity = MemberScreens.start(new Intent(context, OnboardUserActivity.class));
        Object terms = MemberScreens.current((FragmentActivity) activity);
        assertTrue(terms instanceof TermsOfUseFragment);
        Button accept = activity.findViewById(R.id.btnAccept);
        // Accept stays off until the terms text has been read to its end.
        assertFalse(accept.isEnabled());

        // A window shorter than the text: Accept comes on once the text is scrolled to its end.
        NestedScrollView scroll = activity.findViewById(R.id.termsScrollView);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 400, 100);
        // Halfway down is not enough; Accept stays off.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight() / 2);
        assertFalse(accept.isEnabled());
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        // Runs pending main-thread work so the scroll change reaches the button before the check.
        MemberScreens.idle();
        assertTrue(accept.isEnabled());

        click(accept);
        assertTrue(MemberScreens.current((FragmentActivity) activity) instanceof LoginFragment);
        assertEquals(AppPrefs.AppMode.AcceptedTerms, prefs.getCurrentMode());
    }

    @Test
    public void verifiedMemberIsLoggedInAndCounted() {
        View login = openLogin();
        // Next stays off while step 1 is empty.
        assertFalse(login.findViewById(R.id.btnNext).isEnabled());
        enterStep1(login, "Maria", "Lopez");
        logIn(login, R.id.ssnNumber, "123-45-6789", R.id.cin, "AB12345C");

        assertEquals(AppPrefs.AppMode.LoggedInMode, prefs.getCurrentMode());
        // The login counter starts at 0 after the reset, so one successful login gives 1.
        assertEquals(1, prefs.getUserLoginTimes());
        assertNotNull(InactivityTimer.getTimer());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void ambiguousMemberIsAskedForTheAccountIdAndRetried() {
        View login = openLogin();
        enterStep1(login, "Ana", "Garcia");
        // Two people share this name, birth date and SSN: the server asks for the account id.
        LoginFragment fragment = (LoginFragment) MemberScreens.current((FragmentActivity) login.getContext());
        IdentityFragment identity = MemberScreens.find(fragment.getChildFragmentManager().getFragments(), IdentityFragment.class);
        // Sets the birth date through the picker's callback, with no picker shown.
        identity.onDateSet(null, 1990, 5, 15);
        logIn(login, R.id.ssnNumber, "555-44-3333");

        // The account-id prompt is the newest dialog; its itemValue field takes the id.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText accountId = dialog.findViewById(R.id.itemValue);
        assertNotNull(accountId);
        accountId.setText("AC1000000004");
        click(dialog.findViewById(R.id.btnConfirm));
        // The retry with the account id runs asynchronously, so the test waits for the logged-in
        // mode.
        MemberScreens.waitUntil(() -> prefs.getCurrentMode() == AppPrefs.AppMode.LoggedInMode);
    }

    @Test
    public void failedAttemptsShowTheErrorThenLockTheLogin() {
        View login = openLogin();
        // Default limit: 3 failed attempts within 10 minutes lock the login.
        for (int attempt = 1; attempt <= 3; attempt++) {
            enterStep1(login, "Maria", "Lopez");
            logIn(login, R.id.ssnNumber, "111-22-3333", R.id.cin, "ZZ99999Z");
            String message = MemberScreens.dialogMessage();
            assertNotNull(message);
            if (attempt < 3) {
                assertFalse(message.equals(context.getString(R.string.login_locked_alert_message)));
                // back on step 1, emptied
                assertEquals(0, ((androidx.viewpager.widget.ViewPager) login.findViewById(R.id.viewPager)).getCurrentItem());
                MemberScreens.acceptDialog();
            } else {
                assertEquals(context.getString(R.string.login_locked_alert_message), message);
            }
        }
        // After the third failure the blocked flag is set and the member is not logged in.
        assertTrue(prefs.isAccountBlocked());
        assertFalse(prefs.getCurrentMode() == AppPrefs.AppMode.LoggedInMode);
    }
}
