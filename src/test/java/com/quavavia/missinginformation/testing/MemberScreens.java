/*
 * Shared helpers for Robolectric tests of the app's screens. Activities are built from the intents
 * the app fires. Their controllers are kept in a weak map, so later lifecycle steps act on the
 * same controller. idle runs the main looper once. waitUntil alternates 20 ms sleeps with idling
 * until a condition holds; nextStarted, shownDialog and startWithReference build on it. The dialog
 * helpers expect the app's simple-message layout, with modal_info_text and btnAccept.
 */
package com.quavavia.missinginformation.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavavia.missinginformation.nysoh.R;
import com.quavavia.missinginformation.common.AppPrefs;
import com.quavavia.missinginformation.localization.LocalizedResources;
import com.quavavia.missinginformation.model.FaqEntry;

import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the member screens in tests: starts activities as the app starts them, waits for the work
 * that runs on Rx's io threads and comes back on the main looper, reads the shown dialog.
 */
public final class MemberScreens {
    private MemberScreens() {
    }

    /**
     * A new start of the app (AppState.reset()) on the backend stand-in (Backend.start()), with the stand-in's
     * /reference data (document types, FAQs, texts) loaded the way the app reloads it on a language change, and
     * stored, as the start-up stores it.
     */
    public static void startWithReference() throws IOException {
        AppState.reset();
        Backend.start();
        Context app = RuntimeEnvironment.getApplication();
        // The fetch finishes off the main thread. Stored FAQ rows are the completion signal, so
        // reference data without FAQs would make the wait below fail after 10 s.
        LocalizedResources.loader.fetchLocalizedMessages(app, null, AppPrefs.getInstance(app).getCurrentMode());
        waitUntil(() -> {
            // Each poll opens and closes its own Realm instance instead of holding one across
            // polls.
            Realm realm = Realm.getDefaultInstance();
            boolean stored = !realm.where(FaqEntry.class).findAll().isEmpty();
            realm.close();
            return stored;
        });
    }

    /** Builds the activity the app started last. */
    public static Activity follow(Activity from) {
        // Reads the application's shared queue of started activities, so a start made through any
        // context is found; from is used only in the error message.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity started after " + from);
        }
        return start(next);
    }

    /**
     * Weak keys let finished activities be collected. returnWithResult and recreate need an
     * activity built by start(), because others have no entry here.
     */
    private static final java.util.Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new java.util.WeakHashMap<>();

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // The class comes from the intent's component, so the intent must be explicit; an
            // implicit intent has no component and fails here.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() drives the activity through create, start, post-create, resume and visible,
            // as when it is shown.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            // One idle lets work posted during setup run before the activity is handed back.
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The activity covered by another app's screen (the gallery) until that screen answers: paused and
     * stopped, given the result, then started and resumed again.
     */
    public static void returnWithResult(Activity activity, Intent request, Intent data) {
        ActivityController<? extends Activity> controller = CONTROLLERS.get(activity);
        // Pause and stop model the gallery covering the screen. The result is delivered while
        // stopped, so its handler runs before onRestart, onStart and onResume.
        controller.pause().stop();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        controller.restart().start().resume();
        idle();
    }

    /** The activity as the system recreates it after a configuration change: its fragments come back from saved state. */
    public static Activity recreate(Activity activity) {
        // The old entry is removed and the new instance mapped, because recreate puts a new
        // Activity object behind the same controller.
        ActivityController<? extends Activity> controller = CONTROLLERS.remove(activity);
        controller.recreate();
        CONTROLLERS.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    public static void idle() {
        // A single pass runs only what is already due on the main looper; work still running on
        // other threads needs waitUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (at most 10 s): network answers arrive on other threads. */
    public static void waitUntil(BooleanSupplier condition) {
        // The condition is first checked after one idle, so a condition that already holds returns
        // without sleeping. Otherwise each round sleeps 20 ms and idles, and after 10 s an
        // AssertionError ends the test.
        long end = System.currentTimeMillis() + 10_000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** The next activity the given one starts, once it starts one. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // The one-element array keeps the intent seen inside the lambda. getNextStartedActivity
        // removes it from the queue, so it cannot be read a second time.
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The dialog shown last, once one shows. */
    public static Dialog shownDialog() {
        // Waits until the latest dialog is showing; a dismissed dialog does not count, even if it
        // is the latest.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The fragment shown in the activity's main container. */
    public static Fragment current(FragmentActivity activity) {
        idle();
        // Idles first so pending fragment transactions are committed. Gives null when the
        // container holds no fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.rootContainer);
    }

    /** Lays the view out at 1000 x 2000 px, so that a list makes its rows and applies its pending changes. */
    public static void layout(View view) {
        // EXACTLY specs force the size whatever the layout params ask for, so a list binds the
        // rows that fit in 1000 by 2000 px.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
    }

    public static void click(View view) {
        // performClick runs the listener synchronously; the idle then runs whatever the listener
        // posted to the main looper.
        view.performClick();
        idle();
    }

    /** The message of the latest dialog built on the app's simple-message layout, null when none shows. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(R.id.modal_info_text);
        // A showing dialog on another layout has no modal_info_text and also gives null.
        return message == null ? null : message.getText().toString();
    }

    /** Presses the accept button of the latest simple-message dialog. */
    public static void acceptDialog() {
        // Does not wait and does not check for null, so a dialog holding btnAccept must already be
        // showing; tests call shownDialog first.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept));
    }

    public static String text(Activity activity, int id) {
        // The id must name a TextView in the activity's layout; an absent id gives
        // NullPointerException and another view type gives ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        // Returns the first fragment in list order that is an instance of the type, subclasses
        // included, or null when none is.
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }
}
