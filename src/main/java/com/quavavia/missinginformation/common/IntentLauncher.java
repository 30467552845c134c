/*
 * Opens outside pages from an activity with ACTION_VIEW intents. It opens the app's store listing
 * through a chain of fallbacks, and opens the privacy policy in a browser, showing a toast when
 * nothing can handle it.
 */
package com.quavavia.missinginformation.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavavia.missinginformation.nysoh.R;

public class IntentLauncher {
    public static void openStore(AppCompatActivity activity) {
        String packageName = activity.getPackageName();
        try {
            String store_link = activity.getString(R.string.android_store_link);
            try {
                // Tries the configured store link first, then the market scheme for this package,
                // then the web listing. If the last attempt or reading the string fails, the error
                // reaches the outer catch and is only printed.
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(store_link)));
            } catch (ActivityNotFoundException e) {
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e1) {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    public static void openPrivacyPolicy(Activity activity) {
        try {
            Intent webIntent = new Intent("android.intent.action.VIEW");
            String link = activity.getString(R.string.privacy_policy_url);
            if (!link.contains("http://") && !link.contains("https://")) {
                link = "https://" + link;
            }
            webIntent.setData(Uri.parse(link));
            activity.startActivity(webIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(activity, " You don't have any browser to open web page", Toast.LENGTH_LONG).show();
        }
    }
}
