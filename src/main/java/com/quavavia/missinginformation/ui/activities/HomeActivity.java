/*
 * Shows the logged-in home screen. On a fresh start it sets the stored mode to LoggedInMode and
 * shows the dashboard fragment. On every creation it hooks the cancel view to a leave-or-stay
 * dialog. ConfirmCancelAction leads through confirmCancel to performCancel, which logs a button
 * click and pops the whole fragment back stack.
 */
package com.quavavia.missinginformation.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quavavia.missinginformation.ResourceIds;
import com.quavavia.missinginformation.common.AnalyticsTracker;
import com.quavavia.missinginformation.common.AppPrefs;
import com.quavavia.missinginformation.common.UiHelper;
import com.quavavia.missinginformation.common.ViewExtensionsKt;
import com.quavavia.missinginformation.fragments.DashboardFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.HashMap;

public final class HomeActivity extends NavigationActivity {
    /**
     * Map from view id to the view found for it, built lazily and null until the first
     * findViewCachedById call.
     */
    private HashMap viewCache;

    private final void setupCancelButton() {
        ((TextView) findViewCachedById(ResourceIds.cancel)).setOnClickListener(new View.OnClickListener() {

            // Function0 given to the dialog as its first action; invoking it runs confirmCancel
            // and returns Unit, as the Kotlin function type requires.
            public final class ConfirmCancelAction extends Lambda implements Function0 {
                ConfirmCancelAction() {
                    super(0);
                }

                @Override // kotlin.jvm.functions.Function0
                public Object invoke() {
                    execute();
                    return Unit.INSTANCE;
                }

                public final void execute() {
                    HomeActivity.confirmCancel(HomeActivity.this);
                }
            }

            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                // no title, cancelable, no icon: the values the call leaves at their defaults
                UiHelper.INSTANCE.showMessageDialog(HomeActivity.this, com.quavavia.missinginformation.nysoh.R.string.cancel_submission_warning_message, new ConfirmCancelAction(), NoOpAction.INSTANCE, null, true, null, com.quavavia.missinginformation.nysoh.R.string.leave, com.quavavia.missinginformation.nysoh.R.string.stay);
            }
        });
    }

    public static final void confirmCancel(HomeActivity homeActivity) {
        homeActivity.performCancel();
    }

    /**
     * The analytics event is recorded before getSupportFragmentManager().popBackStack(null, POP_BACK_STACK_INCLUSIVE) runs.
     */
    private final void performCancel() {
        // the bit mask selects which arguments take their default values
        AnalyticsTracker.EventTracker.trackButtonClickDefault(AnalyticsTracker.DEFAULT, "ActionBar", "cancel", null, 4, null);
        // A null name with the inclusive flag pops every back stack entry, including the dashboard
        // transaction added in onCreate.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public View findViewCachedById(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        // A view found earlier is returned without searching the hierarchy again. An id that was
        // not found is stored as null, so it is searched again on every call.
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(i);
        this.viewCache.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only a fresh start has no saved state. On recreation the fragment manager restores the
        // dashboard itself, so adding it here would stack a second copy.
        if (bundle == null) {
            AppPrefs userPrefs = getUserPrefs();
            if (userPrefs != null) {
                userPrefs.setCurrentMode(AppPrefs.AppMode.LoggedInMode);
            }
            // no tag, on the back stack, state loss not allowed
            ViewExtensionsKt.replaceFragment(this, DashboardFragment.Companion.newInstance(), null, true, false);
        }
        // Runs outside the bundle check because click listeners are not kept in saved state and
        // must be set again after each recreation.
        setupCancelButton();
    }
}
