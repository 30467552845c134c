/*
 * Tests the splash screen's startup chain against two kinds of server. The first test uses the
 * shared local backend and checks that onboarding follows with the server texts and FAQs stored.
 * The others point ApiClient at a MockWebServer, which answers from a queue of canned responses in
 * request order. That queue drives the error retry, the dialog after recreation and the update
 * dialog. AppState.reset runs before each test, and the mock server is shut down after each.
 */
package com.quavavia.missinginformation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.quavavia.missinginformation.api.ApiClient;
import com.quavavia.missinginformation.localization.LocalizedResources;
import com.quavavia.missinginformation.model.FaqEntry;
import com.quavavia.missinginformation.nysoh.R;
import com.quavavia.missinginformation.testing.AppState;
import com.quavavia.missinginformation.testing.Backend;
import com.quavavia.missinginformation.testing.MemberScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import io.realm.Realm;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The startup chain of the launcher activity: configuration, server texts, outage notice, version gate, onboarding. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own mock server and response
     * queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() {
        AppState.reset();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void reachesOnboardingWithTheServerTextsStored() throws Exception {
        Backend.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = MemberScreens.nextStarted(splash);

        assertEquals(OnboardUserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The title is read through the loader, so it must come from the server's reference texts
        // stored during the chain.
        assertEquals("Terms of Use", LocalizedResources.loader.getCustomString("terms_of_use_title"));
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(3, realm.where(FaqEntry.class).findAll().size());
        }
    }

    private void serve(MockResponse... responses) throws Exception {
        for (MockResponse response : responses) {
            server.enqueue(response);
        }
        // Overrides the base-URL property for this test; AppState.reset leaves system properties
        // alone, but the next Backend.start sets it back.
        server.start();
        System.setProperty(ApiClient.BASE_URL_SETTING, server.url("/").toString());
    }

    private static MockResponse configuration(String minimumVersion) {
        // A configuration body holding only the minimum Android version setting, with the given
        // value.
        return new MockResponse().setBody("{\"configProperties\":[{\"configKey\":\"MINIMUM_REQUIRED_VERSION_ANDROID\",\"configValue\":\""
                + minimumVersion + "\"}]}");
    }

    private static MockResponse reference() throws Exception {
        // Serves the local backend's English reference file, so the mock returns the same texts
        // and FAQs. The path is relative to the working directory.
        return new MockResponse().setBody(new String(Files.readAllBytes(Paths.get("stubs/backend/data/reference-en.json")), "UTF-8"));
    }

    @Test
    public void failedConfigurationShowsRetryAndRetrySucceeds() throws Exception {
        // Answers go out in this order: the first configuration request gets 500, the retry gets
        // minimum 1.0, and the next request gets the reference data. A request count of 3 below
        // shows one retry and no extra calls.
        serve(new MockResponse().setResponseCode(500), configuration("1.0"), reference());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        MemberScreens.shownDialog();
        assertEquals(splash.getString(R.string.default_error), MemberScreens.dialogMessage());
        // Accepting the error dialog sends the second configuration request.
        MemberScreens.acceptDialog();

        assertEquals(OnboardUserActivity.class.getName(), MemberScreens.nextStarted(splash).getComponent().getClassName());
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void errorAfterRotationShowsItsDialog() throws Exception {
        // Two failures: one for the first screen's configuration request and one for the screen
        // that recreate builds.
        serve(new MockResponse().setResponseCode(500), new MockResponse().setResponseCode(500));
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog first = MemberScreens.shownDialog();

        controller.recreate(); // the new screen's configuration request fails too
        // Waits for a different dialog object than the first, which belonged to the destroyed
        // activity.
        MemberScreens.waitUntil(() -> ShadowDialog.getLatestDialog() != first);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void minimumVersionAboveTheAppStopsAtTheUpdateDialog() throws Exception {
        // Only two answers are queued: the configuration with minimum 24, then the reference data.
        serve(configuration("24"), reference());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        MemberScreens.shownDialog();
        assertEquals(splash.getString(R.string.app_download_instruction), MemberScreens.dialogMessage());
        MemberScreens.acceptDialog();

        // Accepting fires a view intent, while the splash stays open and starts nothing more, so
        // the chain stops at this dialog.
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertFalse(splash.isFinishing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
