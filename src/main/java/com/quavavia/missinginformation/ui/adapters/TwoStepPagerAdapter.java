package com.quavavia.missinginformation.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quavavia.missinginformation.fragments.IdentityFragment;
import com.quavavia.missinginformation.fragments.LoginStep1Fragment;
import com.quavavia.missinginformation.ui.views.CustomViewPager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Pager adapter for a two-page flow on a CustomViewPager. Page 0 gets a login step fragment and
 * any other position gets an identity fragment. Each fragment gets a Boolean callback that
 * forwards to onStep1Ready or onStep2Ready, plus a Function0 that turns off swiping on the shared
 * pager. As a state pager adapter, it can destroy pages out of view and save their state.
 */
public final class TwoStepPagerAdapter extends FragmentStatePagerAdapter {
    private final Function1<Boolean, Unit> onStep1Ready;
    private final Function1<Boolean, Unit> onStep2Ready;
    /**
     * The pager whose swipe flag both page actions set to false.
     */
    private final CustomViewPager viewPager;

    public TwoStepPagerAdapter(FragmentManager fragmentManager, Function1<? super Boolean, Unit> onStep1Ready,
                               Function1<? super Boolean, Unit> onStep2Ready, CustomViewPager viewPager) {
        // A null argument fails with an exception naming the parameter, after the super
        // constructor has already run.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        Intrinsics.checkNotNullParameter(fragmentManager, "fragmentManager");
        Intrinsics.checkNotNullParameter(onStep1Ready, "onStep1Ready");
        Intrinsics.checkNotNullParameter(onStep2Ready, "onStep2Ready");
        Intrinsics.checkNotNullParameter(viewPager, "viewPager");
        this.onStep1Ready = (Function1<Boolean, Unit>) onStep1Ready;
        this.onStep2Ready = (Function1<Boolean, Unit>) onStep2Ready;
        this.viewPager = viewPager;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override // androidx.fragment.app.FragmentStatePagerAdapter
    public Fragment getItem(int position) {
        // Called whenever a page needs a new fragment, including after one was destroyed, so each
        // new fragment gets a fresh callback pair.
        return position == 0 ? LoginStep1Fragment.Companion.newInstance(new Step1Callback(),
                new DisableSwipe()) : IdentityFragment.Companion.invoke(new
                Step2Callback(),
                new DisableSwipeAfterStep2());
    }

    /**
     * Passes a page 0 ready value on to onStep1Ready.
     */
    public final class Step1Callback extends Lambda implements Function1 {
        Step1Callback() {
            super(1);
        }

        public final void onReady(boolean z) {
            TwoStepPagerAdapter.this.onStep1Ready.invoke(Boolean.valueOf(z));
        }

        @Override // kotlin.jvm.functions.Function1
        public Object invoke(Object obj) {
            // A null or non-Boolean argument throws here before the stored callback runs.
            onReady(((Boolean) obj).booleanValue());
            return Unit.INSTANCE;
        }
    }

    /**
     * Page 0's action to turn swiping off.
     */
    public final class DisableSwipe extends Lambda implements Function0 {
        DisableSwipe() {
            super(0);
        }

        @Override
        public Object invoke() {
            execute();
            return Unit.INSTANCE;
        }

        public final void execute() {
            TwoStepPagerAdapter.this.viewPager.setSwipeEnabled(false);
        }
    }

    /**
     * Passes a page 1 ready value on to onStep2Ready.
     */
    public final class Step2Callback extends Lambda implements Function1 {
        Step2Callback() {
            super(1);
        }

        public final void onReady(boolean z) {
            TwoStepPagerAdapter.this.onStep2Ready.invoke(Boolean.valueOf(z));
        }

        @Override // kotlin.jvm.functions.Function1
        public Object invoke(Object obj) {
            onReady(((Boolean) obj).booleanValue());
            return Unit.INSTANCE;
        }
    }

    /**
     * Page 1's action; like DisableSwipe, it sets swiping to false.
     */
    public final class DisableSwipeAfterStep2 extends Lambda implements Function0 {
        DisableSwipeAfterStep2() {
            super(0);
        }

        @Override
        public Object invoke() {
            execute();
            return Unit.INSTANCE;
        }

        public final void execute() {
            TwoStepPagerAdapter.this.viewPager.setSwipeEnabled(false);
        }
    }
}
