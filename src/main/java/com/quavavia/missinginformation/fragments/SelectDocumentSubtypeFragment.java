/*
 * Shows the subtypes of one chosen CodeGroup as a list and moves on to the submission step when
 * one is picked. Factory.newInstance stores the group in a field through the static setter.
 * onViewCreated then configures the host activity, prepares the RecyclerView and binds a
 * DocumentSubtypeAdapter, which reports taps back through onSubtypeSelected. Views are looked up
 * through a per-fragment id cache that onDestroyView empties.
 */
package com.quavavia.missinginformation.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavavia.missinginformation.ResourceIds;
import com.quavavia.missinginformation.common.AnalyticsTracker;
import com.quavavia.missinginformation.common.ScreenNames;
import com.quavavia.missinginformation.model.CodeEntry;
import com.quavavia.missinginformation.model.CodeGroup;
import com.quavavia.missinginformation.nysoh.R;
import com.quavavia.missinginformation.ui.activities.NavigationActivity;
import com.quavavia.missinginformation.ui.adapters.DocumentSubtypeAdapter;
import com.quavavia.missinginformation.ui.adapters.SpacingItemDecoration;

import java.util.HashMap;

/**
 * Fragment class for controlling the Select Document Subtype page
 *
 */
public final class SelectDocumentSubtypeFragment extends BaseFragment implements DocumentSubtypeAdapter.OnSubtypeSelectedListener {

    public static final class Factory {
        private Factory() {
        }

        public Factory(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final String getTag() {
            return SelectDocumentSubtypeFragment.getTAG();
        }

        /**
         * The group is put straight into the new fragment's field, so it must be passed here. A
         * fragment made any other way has no group and shows no rows.
         */
        public final SelectDocumentSubtypeFragment newInstance(CodeGroup selectedDocumentType) {
            SelectDocumentSubtypeFragment fragment = new SelectDocumentSubtypeFragment();
            SelectDocumentSubtypeFragment.setSelectedDocumentType(fragment, selectedDocumentType);
            return fragment;
        }

    }

    public static final Factory FACTORY = new Factory(null);
    private static final String TAG;
    private DocumentSubtypeAdapter adapter;
    private CodeGroup selectedDocumentType;
    /**
     * Created lazily by findCachedView and emptied in onDestroyView.
     */
    private HashMap viewCache;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view is reported under the Select Form Type screen name, the same name the click
        // event uses when a subtype is selected.
        AnalyticsTracker.DEFAULT.trackScreenView(ScreenNames.DEFAULT.getSelectFormTypeScreen());
        // The host is looked up again before each step, and each step is skipped when the fragment
        // has no host.
        NavigationActivity activity = this.getNavigationActivity();
        if (activity != null) {
            DrawerLayout drawer = (DrawerLayout) activity.findCachedViewById(ResourceIds.nav_view);
            if (drawer != null) {
                // Locked closed, so the drawer cannot be opened while
                // this screen is shown.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }

        activity = this.getNavigationActivity();
        if (activity != null) {
            String title = this.getString(R.string.subcategory_selection_title);
            activity.setToolbarTitle(title);
        }

        activity = this.getNavigationActivity();
        if (activity != null) {
            activity.setHeaderMode(true);
        }

        activity = this.getNavigationActivity();
        if (activity != null) {
            activity.setCancelButtonVisible(true);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        // Only the first findCachedView call searches the view tree. The next two lookups of the
        // same id come from the cache.
        RecyclerView subtypesList = (RecyclerView) this.findCachedView(ResourceIds.documentSubtypesList);
        subtypesList.setLayoutManager(layoutManager);
        androidx.core.view.ViewCompat.setNestedScrollingEnabled((RecyclerView) this.findCachedView(ResourceIds.documentSubtypesList), false);
        SpacingItemDecoration decoration = new SpacingItemDecoration(35);
        ((RecyclerView) this.findCachedView(ResourceIds.documentSubtypesList)).addItemDecoration(decoration);
        // Binding comes last, after the layout manager and the decoration are in place.
        this.setupAdapter();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptying the cache stops views of the destroyed hierarchy from being returned once a new
        // view is created.
        this.clearViewCache();
    }

    @Override
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    /** The host activity (BaseFragment's baseActivity). */
    private NavigationActivity getNavigationActivity() {
        return getBaseActivity();
    }

    /**
     * Returns null without caching when the fragment has no view, whether not yet or no longer. A
     * null from findViewById is stored, but because get then returns null, the id is searched
     * again on the next call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View root = this.getView();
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
        return inflater.inflate(R.layout.fragment_select_document_subtype, container, false);
    }

    private final void setupAdapter() {
        // Without a selected group no adapter is set, so the list stays empty.
        if (selectedDocumentType != null) {
            adapter = new DocumentSubtypeAdapter(getActivity(), SelectDocumentSubtypeFragment.this, selectedDocumentType.getSubtypes());
            RecyclerView subtypesList = (RecyclerView) this.findCachedView(ResourceIds.documentSubtypesList);
            subtypesList.setAdapter(adapter);
        }

    }

    @Override
    public void onSubtypeSelected(CodeEntry documentSubtype) {
        CodeGroup documentType = selectedDocumentType;
        if (documentType != null) {
            timber.log.Timber.d("Document Type: %s", documentType.getCode());
            // The subtype's code is sent as the document value. For a subtype with code X this
            // sends screen Select Form Type, button formtype.selected and document X.
            AnalyticsTracker.DEFAULT.trackButtonClick(ScreenNames.DEFAULT.getSelectFormTypeScreen(), "formtype.selected", documentSubtype.getCode());
            SubmissionSelectionFragment.Companion factory = SubmissionSelectionFragment.Companion;
            showFragment(factory.createInstance(documentType, documentSubtype, false), factory.getTag(), true);
        }

    }

    public static final String getTAG() {
        return TAG;
    }

    /**
     * Static setter used by Factory.newInstance. It assigns the field directly and accepts null.
     */
    public static final void setSelectedDocumentType(SelectDocumentSubtypeFragment fragment, CodeGroup documentType) {
        fragment.selectedDocumentType = documentType;
    }

    static {
        // TAG is the class's simple name, SelectDocumentSubtypeFragment, which Factory.getTag
        // hands out as the fragment tag.
        TAG = SelectDocumentSubtypeFragment.class.getSimpleName();
    }

}
