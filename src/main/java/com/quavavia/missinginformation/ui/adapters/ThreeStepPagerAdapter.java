package com.quavavia.missinginformation.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quavavia.missinginformation.fragments.AssistorFlowStep3Fragment;
import com.quavavia.missinginformation.fragments.AssistorFragment;
import com.quavavia.missinginformation.fragments.ClientInfoFragment;
import com.quavavia.missinginformation.ui.views.CustomViewPager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Pager adapter for a fixed three-page flow on a CustomViewPager. Each page's fragment gets a
 * Boolean callback that forwards to the matching onStepNReady function from the constructor, plus
 * a Function0 that sets the pager's swipe flag. Page 0 gets an action that turns swiping off;
 * pages 1 and 2 get actions that turn it on. Only the current page's fragment is resumed; the
 * others are held at STARTED.
 */
public final class ThreeStepPagerAdapter extends FragmentPagerAdapter {
    private final Function1<Boolean, Unit> onStep1Ready;
    private final Function1<Boolean, Unit> onStep2Ready;
    private final Function1<Boolean, Unit> onStep3Ready;
    /**
     * The pager whose swipe flag the page actions change.
     */
    private final CustomViewPager viewPager;

    public ThreeStepPagerAdapter(FragmentManager fragmentManager, Function1<? super Boolean, Unit> onStep1Ready, Function1<? super Boolean, Unit> onStep2Ready, Function1<? super Boolean, Unit> onStep3Ready, CustomViewPager viewPager) {
        // A null argument fails with an exception naming the parameter; the super call has already
        // run by then.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        Intrinsics.checkNotNullParameter(fragmentManager, "fragmentManager");
        Intrinsics.checkNotNullParameter(onStep1Ready, "onStep1Ready");
        Intrinsics.checkNotNullParameter(onStep2Ready, "onStep2Ready");
        Intrinsics.checkNotNullParameter(onStep3Ready, "onStep3Ready");
        Intrinsics.checkNotNullParameter(viewPager, "viewPager");
        this.onStep1Ready = (Function1<Boolean, Unit>) onStep1Ready;
        this.onStep2Ready = (Function1<Boolean, Unit>) onStep2Ready;
        this.onStep3Ready = (Function1<Boolean, Unit>) onStep3Ready;
        this.viewPager = viewPager;
    }

    @Override
    public int getCount() {
        // Fixed at three; getItem treats any position other than 0 and 1 as the third page.
        return 3;
    }

    @Override // androidx.fragment.app.FragmentPagerAdapter
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment for the page exists yet, so each
        // callback pair is attached when its fragment is created.
        return position == 0 ? AssistorFragment.Companion.create(new Step1Callback(), new DisableSwipe()) : position == 1 ? ClientInfoFragment.Companion.newInstance(new Step2Callback(), new EnableSwipe()) : AssistorFlowStep3Fragment.Companion.newInstance(new Step3Callback(), new EnableSwipeAfterStep3());
    }

    /**
     * Forwards a page 0 ready value to onStep1Ready.
     */
    public final class Step1Callback extends Lambda implements Function1 {
        Step1Callback() {
            super(1);
        }

        public final void onReady(boolean z) {
            ThreeStepPagerAdapter.this.onStep1Ready.invoke(Boolean.valueOf(z));
        }

        @Override // kotlin.jvm.functions.Function1
        public Object invoke(Object obj) {
            // The argument is unboxed and boxed again; a null or non-Boolean argument throws
            // before onStep1Ready is reached.
            onReady(((Boolean) obj).booleanValue());
            return Unit.INSTANCE;
        }
    }

    /**
     * Invoked by the page 0 fragment to stop swiping between pages.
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
            ThreeStepPagerAdapter.this.viewPager.setSwipeEnabled(false);
        }
    }

    /**
     * Forwards a page 1 ready value to onStep2Ready.
     */
    public final class Step2Callback extends Lambda implements Function1 {
        Step2Callback() {
            super(1);
        }

        public final void onReady(boolean z) {
            ThreeStepPagerAdapter.this.onStep2Ready.invoke(Boolean.valueOf(z));
        }

        @Override // kotlin.jvm.functions.Function1
        public Object invoke(Object obj) {
            onReady(((Boolean) obj).booleanValue());
            return Unit.INSTANCE;
        }
    }

    /**
     * Invoked by the page 1 fragment to turn swiping back on.
     */
    public final class EnableSwipe extends Lambda implements Function0 {
        EnableSwipe() {
            super(0);
        }

        @Override
        public Object invoke() {
            execute();
            return Unit.INSTANCE;
        }

        public final void execute() {
            ThreeStepPagerAdapter.this.viewPager.setSwipeEnabled(true);
        }
    }

    /**
     * Forwards a page 2 ready value to onStep3Ready.
     */
    public final class Step3Callback extends Lambda implements Function1 {
        Step3Callback() {
            super(1);
        }

        public final void onReady(boolean z) {
            ThreeStepPagerAdapter.this.onStep3Ready.invoke(Boolean.valueOf(z));
        }

        @Override // kotlin.jvm.functions.Function1
        public Object invoke(Object obj) {
            onReady(((Boolean) obj).booleanValue());
            return Unit.INSTANCE;
        }
    }

    /**
     * Invoked by the page 2 fragment; it does the same as EnableSwipe.
     */
    public final class EnableSwipeAfterStep3 extends Lambda implements Function0 {
        EnableSwipeAfterStep3() {
            super(0);
        }

        @Override
        public Object invoke() {
            execute();
            return Unit.INSTANCE;
        }

        public final void execute() {
            ThreeStepPagerAdapter.this.viewPager.setSwipeEnabled(true);
        }
    }
}
