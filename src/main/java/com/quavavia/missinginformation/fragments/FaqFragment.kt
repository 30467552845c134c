/*
 * Shows the stored FAQ entries. When the view is created, it logs the screen view and sets up the
 * shared activity's drawer, toolbar title, header and language spinner. It then reads every
 * FaqEntry from Realm once and hands the list to FaqAdapter. Later changes to the stored entries
 * do not reach a screen already shown.
 */
package com.quavavia.missinginformation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quavavia.missinginformation.common.AnalyticsTracker
import com.quavavia.missinginformation.common.ScreenNames
import com.quavavia.missinginformation.model.FaqEntry
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.adapters.FaqAdapter
import io.realm.Realm

/**
 * The FAQs stored from /reference, shown as an accordion (one answer open at a time).
 */
class FaqFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_faq, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsTracker.DEFAULT.trackScreenView(ScreenNames.DEFAULT.faqsScreen)
        baseActivity?.findViewById<DrawerLayout>(R.id.drawerLayout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        baseActivity?.setToolbarTitle(getString(R.string.faq_title))
        baseActivity?.setHeaderMode(false)
        baseActivity?.setLanguageSpinnerVisible(false)

        val realm = Realm.getDefaultInstance()
        // copyFromRealm makes unmanaged copies, so the list stays readable after realm.close on
        // the next line; an empty table gives an empty list.
        val faqs = realm.copyFromRealm(realm.where(FaqEntry::class.java).findAll())
        realm.close()

        val list = view.findViewById<RecyclerView>(R.id.faqList)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = FaqAdapter(faqs)
    }

    companion object {
        /**
         * The class's simple name, for use as the fragment's tag.
         */
        val tag: String = FaqFragment::class.java.simpleName

        fun newInstance(): FaqFragment = FaqFragment()
    }
}
