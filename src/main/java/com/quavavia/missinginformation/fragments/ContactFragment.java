/*
 * Builds the contact screen: it records a screen view, adjusts the host navigation activity's
 * toolbar, and wires four click targets that either open the dialer or open a web page. The call
 * button and the phone link both dial the phone_content string, the TTY link dials tty_content,
 * and the website link views website_url. Each handler logs its own analytics event name before it
 * starts the intent. Dialing goes through the static startDial into dialNumber, which builds a
 * "tel:" URI for ACTION_DIAL. Views come from a per-id cache that onDestroyView empties.
 */
package com.quavavia.missinginformation.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quavavia.missinginformation.ResourceIds;
import com.quavavia.missinginformation.common.AnalyticsTracker;
import com.quavavia.missinginformation.common.ScreenNames;
import com.quavavia.missinginformation.ui.activities.NavigationActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class ContactFragment extends BaseFragment {
    public static final Factory Companion = new Factory(null);
    /**
     * Computed when the class is loaded and returned by both getFragmentTag methods.
     */
    private static final String tag = ContactFragment.class.getSimpleName();
    /**
     * Raw map keyed by view id, so findCachedView casts each value back to View.
     */
    private HashMap viewCache;

    public static final class Factory {
        private Factory() {
        }

        public final String getFragmentTag() {
            return ContactFragment.getFragmentTag();
        }

        public final ContactFragment newInstance() {
            return new ContactFragment();
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final String getFragmentTag() {
        return tag;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call; the URI
     * is just "tel:" followed by the string as given, with no reformatting.
     */
    private final void dialNumber(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    /**
     * Static entry point that the click listeners use to reach the private dialNumber.
     */
    public static final void startDial(ContactFragment contactFragment, String phoneNumber) {
        contactFragment.dialNumber(phoneNumber);
    }

    /**
     * Each of the four steps fetches the host activity again and skips itself when it is null.
     * Taken together they unlock the drawer, set the toolbar title to contact_us, turn header mode
     * off and hide the language spinner.
     */
    private final void configureActionBar() {
        NavigationActivity activity = getNavigationActivity();
        if (activity != null) {
            DrawerLayout drawerLayout = (DrawerLayout) activity.findViewCachedById(ResourceIds.drawerLayout);
            if (drawerLayout != null) {
                // Unlocked, so the drawer can be opened on this
                // screen.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
        activity = getNavigationActivity();
        if (activity != null) {
            String title = getResources().getString(com.quavavia.missinginformation.nysoh.R.string.contact_us);
            Intrinsics.checkNotNullExpressionValue(title, "resources.getString(R.string.contact_us)");
            activity.setToolbarTitle(title);
        }
        activity = getNavigationActivity();
        if (activity != null) {
            activity.setHeaderMode(false);
        }
        activity = getNavigationActivity();
        if (activity != null) {
            activity.setLanguageSpinnerVisible(false);
        }
    }

    private final void setupCallButton() {
        ((Button) findCachedView(ResourceIds.callButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Each listener logs its event under the contact-us screen name, so the call
                // button and the phone link stay separate in analytics even though both dial the
                // same number.
                AnalyticsTracker.EventTracker.trackButtonClickDefault(AnalyticsTracker.DEFAULT, ScreenNames.DEFAULT.getContactUsScreen(), "contact.call.button", null, 4, null);
                String phoneNumber = ContactFragment.this.getString(com.quavavia.missinginformation.nysoh.R.string.phone_content);
                Intrinsics.checkNotNullExpressionValue(phoneNumber, "getString(R.string.phone_content)");
                ContactFragment.startDial(ContactFragment.this, phoneNumber);
            }
        });
    }

    private final void setupPhoneLink() {
        ((TextView) findCachedView(ResourceIds.phoneLink)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AnalyticsTracker.EventTracker.trackButtonClickDefault(AnalyticsTracker.DEFAULT, ScreenNames.DEFAULT.getContactUsScreen(), "contact.call.phone", null, 4, null);
                String phoneNumber = ContactFragment.this.getString(com.quavavia.missinginformation.nysoh.R.string.phone_content);
                Intrinsics.checkNotNullExpressionValue(phoneNumber, "getString(R.string.phone_content)");
                ContactFragment.startDial(ContactFragment.this, phoneNumber);
            }
        });
    }

    private final void setupTtyLink() {
        ((TextView) findCachedView(ResourceIds.ttyLink)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AnalyticsTracker.EventTracker.trackButtonClickDefault(AnalyticsTracker.DEFAULT, ScreenNames.DEFAULT.getContactUsScreen(), "contact.call.tty", null, 4, null);
                String ttyNumber = ContactFragment.this.getString(com.quavavia.missinginformation.nysoh.R.string.tty_content);
                Intrinsics.checkNotNullExpressionValue(ttyNumber, "getString(R.string.tty_content)");
                ContactFragment.startDial(ContactFragment.this, ttyNumber);
            }
        });
    }

    private final void setupWebsiteLink() {
        ((TextView) findCachedView(ResourceIds.websiteLink)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AnalyticsTracker.EventTracker.trackButtonClickDefault(AnalyticsTracker.DEFAULT, ScreenNames.DEFAULT.getContactUsScreen(), "contact.web", null, 4, null);
                // The URL is parsed as given and sent as ACTION_VIEW, so which app opens it
                // depends on the URL's scheme.
                String url = ContactFragment.this.getString(com.quavavia.missinginformation.nysoh.R.string.website_url);
                Intrinsics.checkNotNullExpressionValue(url, "getString(R.string.website_url)");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                ContactFragment.this.startActivity(intent);
            }
        });
    }

    @Override
    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // The screen view is logged before the toolbar and listeners are set up, once for each
        // time the view is created.
        AnalyticsTracker.DEFAULT.trackScreenView(ScreenNames.DEFAULT.getContactUsScreen());
        configureActionBar();
        setupCallButton();
        setupPhoneLink();
        setupTtyLink();
        setupWebsiteLink();
    }

    /** The host activity (BaseFragment's baseActivity). */
    private NavigationActivity getNavigationActivity() {
        return getBaseActivity();
    }

    /**
     * Views are cached per id. When getView() is null, nothing is looked up or stored and null is
     * returned.
     */
    public View findCachedView(int id) {
        // Created on first use; a null result from findViewById is stored but reads back as a
        // miss, so that id is looked up again on the next call.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Inflated without attaching to container; the fragment framework adds the view.
        return inflater.inflate(com.quavavia.missinginformation.nysoh.R.layout.fragment_contact, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptying the cache after super.onDestroyView() stops later lookups from returning views found
        // before.
        clearViewCache();
    }
}
