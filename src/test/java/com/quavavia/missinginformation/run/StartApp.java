/*
 * Walks the app's startup chain and prints what each screen shows. start() launches the splash
 * activity. It then asks waitForNext for the intent the current activity fired, builds that
 * activity, idles and reports it, for at most five hops. report and printTexts walk the visible
 * view tree, and save renders the final decor view to a PNG. Real sleeps alternate with
 * main-looper idling, so results from background threads can post back between steps.
 */
package com.quavavia.missinginformation.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavavia.missinginformation.testing.AppState;
import com.quavavia.missinginformation.testing.Backend;
import com.quavavia.missinginformation.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app the way Android would, with Robolectric as the host: the backend stand-in starts, the
 * manifest's launcher activity (SplashActivity) starts under MaximusApp, and each activity that the startup
 * chain opens is started in turn. Every activity, fragment and dialog reached is printed with its visible
 * texts, and the last screen is saved as a PNG (-Dstart.png, default target/start-app.png).
 * Not a test: surefire leaves it out unless named, see README.md ("Start the app").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Backend.start points the app's REST client at the local server before any activity
        // exists, so the splash's first requests reach it.
        System.out.println("Backend stand-in: " + Backend.start());
        AppState.startPicassoProvider();
        Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
        report(current);
        // Five hops bound the walk: the splash plus at most five more screens are reported, even
        // if the chain keeps starting activities.
        for (int step = 0; step < 5; step++) {
            Intent next = waitForNext(current);
            if (next == null) {
                break;
            }
            // The intent's component names the target class; asSubclass fails at once if that
            // class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, next).setup().get();
            // A half-second idle gives the new screen's background work time to post its results
            // before its texts are printed.
            idle(500);
            report(current);
        }
        // Only the most recent dialog is checked, and only if it is still showing; earlier dialogs
        // are not reported.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
        save(current, new File(System.getProperty("start.png", "target/start-app.png")));
    }

    /** The activity started next by the current one, or null once it starts none for 3 s. */
    private static Intent waitForNext(Activity activity) {
        // Polls about every 20 ms, plus looper idling, for up to 3 s. getNextStartedActivity
        // removes what it returns, so an intent without a component, such as an implicit view
        // intent, is dropped and the wait goes on.
        long end = System.currentTimeMillis() + 3_000;
        while (System.currentTimeMillis() < end) {
            idle(20);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    private static void idle(long millis) {
        // Idles before and after the sleep. The first pass runs what is already queued, and the
        // second runs what background threads posted during the sleep.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it, so later code can still see
            // the interruption.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void report(Activity activity) {
        System.out.println("Activity: " + activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                System.out.println("  Fragment: " + fragment.getClass().getSimpleName());
            }
        }
        printTexts(activity.getWindow().getDecorView(), "    ");
    }

    private static void printTexts(View view, String indent) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "\"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the parent's indent, so the texts print as a flat list under each
                // activity or dialog heading.
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw. Native graphics mode, set on the class, is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The absolute form guarantees a parent folder even for a bare file name, and mkdirs
        // creates the default target folder if it is missing.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file.getAbsolutePath());
    }
}
