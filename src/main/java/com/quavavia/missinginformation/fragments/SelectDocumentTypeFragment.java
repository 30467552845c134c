/*
 * Lists every document type group stored in the default Realm and opens the subtype screen for the
 * one tapped. onViewCreated configures the host activity and the RecyclerView. loadDocumentTypes
 * then copies the CodeGroup rows out of Realm and binds them to a DocumentTypeAdapter, whose
 * selections come back through onDocumentTypeSelected. Views are found through an id cache that
 * onDestroyView empties.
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
import com.quavavia.missinginformation.model.CodeGroup;
import com.quavavia.missinginformation.nysoh.R;
import com.quavavia.missinginformation.ui.activities.NavigationActivity;
import com.quavavia.missinginformation.ui.adapters.DocumentTypeAdapter;
import com.quavavia.missinginformation.ui.adapters.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment for controlling the document type selection screen
 */
public final class SelectDocumentTypeFragment extends BaseFragment implements DocumentTypeAdapter.OnDocumentTypeSelectedListener {

    public static final class Factory {
        private Factory() {
        }

        public Factory(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final String getTag() {
            return SelectDocumentTypeFragment.getTAG();
        }

        /**
         * Takes no arguments, because the list comes from Realm when the view is created, not from
         * the caller.
         */
        public final SelectDocumentTypeFragment newInstance() {
			return new SelectDocumentTypeFragment();
        }
    }

    /**
     * Shared factory. The static newInstance and tag members expose the same instance creation and
     * the same name.
     */
    public static final Factory FACTORY = new Factory(null);
    private static final String TAG;
    private DocumentTypeAdapter adapter;
    private HashMap viewCache;


    /**
     * Opens a Realm and copies every CodeGroup into holder.element. It closes the Realm and only then
     * binds the copied list to the adapter. If no Realm is returned, the adapter gets the empty
     * ArrayList set here.
     */
    private void loadDocumentTypes() {
        io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
        // The holder lets DocumentTypeLoader hand its result back out of the transaction callback.
        kotlin.jvm.internal.Ref.ObjectRef holder = new kotlin.jvm.internal.Ref.ObjectRef();
        holder.element = new ArrayList<>();
        if (realm != null) {
            // copy Realm results so that they can be used after the Realm is closed
            realm.executeTransaction(new DocumentTypeLoader(holder));
        }
        if (realm != null) {
            realm.close();
        }

        // The holder's element is untyped, so it is cast to List for the adapter.
        adapter = new DocumentTypeAdapter(getActivity(), SelectDocumentTypeFragment.this, (List) holder.element);
        // This runs from onViewCreated, when getView already returns the inflated root, so the
        // lookup can find the list.
        RecyclerView typesList = (RecyclerView) findCachedView(ResourceIds.documentTypesList);
        typesList.setAdapter(adapter);
    }

    /**
     * The toolbar title is set here in onResume, not in onViewCreated as on the subtype screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        NavigationActivity activity = this.getNavigationActivity();
        // Re-applied on every resume, so the category title comes back when this screen returns to
        // the front after another screen set a different one.
        if (activity != null) {
            String title = getResources().getString(R.string.category_selection_title);
            activity.setToolbarTitle(title);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views here are reported under the Select Document screen name, as are the clicks in
        // onDocumentTypeSelected.
        AnalyticsTracker.DEFAULT.trackScreenView(ScreenNames.DEFAULT.getSelectDocumentScreen());
        // Each host step is skipped when the fragment is not attached to a host activity.
        NavigationActivity activity = this.getNavigationActivity();
        if (activity != null) {
            DrawerLayout drawer = (DrawerLayout) activity.findCachedViewById(ResourceIds.nav_view);
            if (drawer != null) {
                // Locked closed, so the drawer stays closed on this
                // screen.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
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
        // Only this first lookup searches the view tree; the two later lookups of
        // documentTypesList come from the cache.
        RecyclerView typesList = (RecyclerView) this.findCachedView(ResourceIds.documentTypesList);
        typesList.setLayoutManager(layoutManager);
        SpacingItemDecoration decoration = new SpacingItemDecoration(35);
        ((RecyclerView) this.findCachedView(ResourceIds.documentTypesList)).addItemDecoration(decoration);
        androidx.core.view.ViewCompat.setNestedScrollingEnabled((RecyclerView) this.findCachedView(ResourceIds.documentTypesList), false);
        // Loading comes last, so the adapter is set on a list that already has its layout manager.
        this.loadDocumentTypes();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a later view hierarchy does not receive views from the destroyed one.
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
     * Caches lookups per id. It returns null without caching when the fragment has no view, and
     * searches again for an id whose earlier lookup stored null.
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
        return inflater.inflate(R.layout.fragment_select_document_type, container, false);
    }


    @Override
    public void onDocumentTypeSelected(CodeGroup documentType) {
        timber.log.Timber.d("Document Type: %s", documentType.getCode());
        // The group's code is sent as the document value, with button document.selected on the
        // Select Document screen.
        AnalyticsTracker.DEFAULT.trackButtonClick(ScreenNames.DEFAULT.getSelectDocumentScreen(), "document.selected", documentType.getCode());
        SelectDocumentSubtypeFragment.Factory factory = SelectDocumentSubtypeFragment.FACTORY;
        // The next screen receives the tapped group itself and is shown under its own class-name
        // tag.
        showFragment(factory.newInstance(documentType), factory.getTag(), true);
    }

    /** The names the dashboard calls the factory's members by */
    public static final String tag = SelectDocumentTypeFragment.class.getSimpleName();

    /**
     * Static shortcut to FACTORY.newInstance.
     */
    public static SelectDocumentTypeFragment newInstance() {
        return FACTORY.newInstance();
    }

    public static final String getTAG() {
        return TAG;
    }

    static {
        // TAG holds the same simple class name, SelectDocumentTypeFragment, as the tag field.
        TAG = SelectDocumentTypeFragment.class.getSimpleName();
    }
}
