/*
 * Shows a single notes field for one step of the assistor flow, stores its text in the session on
 * request, and reports the step's state to the host through two callbacks. newInstance stores both
 * callbacks. Once the view exists, onViewCreated runs setupNotesField, which sets the hint, fires
 * the completion callback, sends isEditable() to the data-ready listener and then installs the
 * input filters. Every view lookup goes through findCachedView's per-id map, which onDestroyView
 * empties. enableEditing, disableEditing and saveNotes all look up the notes view, so they rely on
 * the view existing.
 */
package com.quavavia.missinginformation.fragments;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;

import com.quavavia.missinginformation.ResourceIds;
import com.quavavia.missinginformation.common.AppPrefs;
import com.quavavia.missinginformation.common.UnsupportedCharacterFilter;
import com.quavavia.missinginformation.ui.views.NoMenuEditText;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class AssistorFlowStep3Fragment extends BaseFragment {
    public static final Companion Companion = new Companion(null);
    /**
     * Created on the first findCachedView call and keyed by view id; stays null until then, which
     * is why clearViewCache checks for null.
     */
    private HashMap<Integer, View> viewCache;
    /**
     * May be null, because newInstance does not check onCompletion; setupNotesField skips the call
     * in that case.
     */
    private Function0<Unit> completionCallback;
    /**
     * Receives the value of isEditable() each time notifyDataReady runs.
     */
    private Function1<? super Boolean, Unit> dataReadyListener;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Only onDataReady is checked for null; onCompletion is stored as given, so a null
         * completion callback is allowed.
         */
        public final AssistorFlowStep3Fragment newInstance(Function1<? super Boolean, Unit> onDataReady, Function0<Unit> onCompletion) {
            Intrinsics.checkNotNullParameter(onDataReady, "onDataReady");
            AssistorFlowStep3Fragment fragment = new AssistorFlowStep3Fragment();
            fragment.setCompletionCallback(onCompletion);
            fragment.setDataReadyListener(onDataReady);
            return fragment;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private final void setupNotesField() {
        NoMenuEditText assistorNotes = (NoMenuEditText) findCachedView(ResourceIds.assistorNotes);
        Intrinsics.checkNotNullExpressionValue(assistorNotes, "assistorNotes");
        assistorNotes.setHint("Please enter notes here");
        // The completion callback and the data-ready notice both run before the filters below are
        // installed, so at that point the field has its hint but no input limits yet.
        Function0<Unit> callback = this.completionCallback;
        if (callback != null) {
            callback.invoke();
        }
        notifyDataReady();
        NoMenuEditText assistorNotes2 = (NoMenuEditText) findCachedView(ResourceIds.assistorNotes);
        Intrinsics.checkNotNullExpressionValue(assistorNotes2, "assistorNotes");
        // setFilters replaces any filters the view already had. Each edit passes through the
        // character filter first and then the length filter, which caps the text at 200
        // characters; longer input is cut at that limit.
        assistorNotes2.setFilters(new InputFilter[]{new UnsupportedCharacterFilter(), new InputFilter.LengthFilter(200)});
    }

    @Override
    public void clearViewCache() {
        HashMap<Integer, View> hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Always returns true, so notifyDataReady always sends true to the listener.
     */
    private final boolean isEditable() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        setupNotesField();
    }

    /**
     * Views are cached per id. When getView() is null, nothing is looked up or stored and null is
     * returned.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(id);
        // A null result from findViewById is stored too, but a stored null reads back as a miss,
        // so the next call looks the id up again.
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

    public final void notifyDataReady() {
        boolean editable = isEditable();
        Function1<? super Boolean, Unit> listener = this.dataReadyListener;
        if (listener != null) {
            listener.invoke(Boolean.valueOf(editable));
        }
    }

    /**
     * Only focusable is set to false; the Android framework also clears focusable-in-touch-mode
     * when focusable goes false, which is why enableEditing has to restore both flags.
     */
    public final void disableEditing() {
        NoMenuEditText assistorNotes = (NoMenuEditText) findCachedView(ResourceIds.assistorNotes);
        Intrinsics.checkNotNullExpressionValue(assistorNotes, "assistorNotes");
        assistorNotes.setFocusable(false);
    }

    public final void enableEditing() {
        NoMenuEditText assistorNotes = (NoMenuEditText) findCachedView(ResourceIds.assistorNotes);
        Intrinsics.checkNotNullExpressionValue(assistorNotes, "assistorNotes");
        assistorNotes.setFocusable(true);
        NoMenuEditText assistorNotes2 = (NoMenuEditText) findCachedView(ResourceIds.assistorNotes);
        Intrinsics.checkNotNullExpressionValue(assistorNotes2, "assistorNotes");
        assistorNotes2.setFocusableInTouchMode(true);
    }

    public final void setCompletionCallback(Function0<Unit> completionCallback) {
        this.completionCallback = completionCallback;
    }

    public final void setDataReadyListener(Function1<? super Boolean, Unit> dataReadyListener) {
        this.dataReadyListener = dataReadyListener;
    }

    /**
     * Returns true whether or not anything was written; when getSession() gives null, the notes
     * are not saved.
     */
    public final boolean saveNotes() {
        AppPrefs session = getSession();
        if (session != null) {
            AppCompatEditText assistorNotes = (NoMenuEditText) findCachedView(ResourceIds.assistorNotes);
            Intrinsics.checkNotNullExpressionValue(assistorNotes, "assistorNotes");
            session.setAssistorNotes(String.valueOf(assistorNotes.getText()));
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false, so the returned view is not added to container here; the fragment
        // framework attaches it.
        return inflater.inflate(com.quavavia.missinginformation.nysoh.R.layout.fragment_assistor_flow_step_3, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the cache after super.onDestroyView() keeps later lookups from returning views found
        // before.
        clearViewCache();
    }
}
