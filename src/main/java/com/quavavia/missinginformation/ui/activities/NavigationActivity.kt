/*
 * Provides the shared base screen for the app: one layout holding a toolbar, a slide-out
 * navigation drawer, a language picker and a photo zoom overlay, which subclasses extend. onCreate
 * inflates the layout, wires the button listeners, loads the preferences, Realm and API client,
 * and builds the drawer toggle; the preferences must be loaded before the spinner is set up
 * because it reads the stored language. Drawer buttons route through updateNavState, which logs an
 * analytics event, swaps in the matching fragment or runs an action, and then closes the drawer.
 * Subclasses and fragments adjust the header through the public visibility setters. Lifecycle
 * overrides apply the stored locale, pause and resume the analytics collector, and watch user
 * activity for the inactivity timeout.
 */
package com.quavavia.missinginformation.ui.activities

import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.drawerlayout.widget.DrawerLayout
import app.analytics.events.WebtrendsCollector
import com.quavavia.missinginformation.MaximusApp
import com.quavavia.missinginformation.api.ApiClient
import com.quavavia.missinginformation.api.MissingInformationApi
import com.quavavia.missinginformation.common.AnalyticsTracker
import com.quavavia.missinginformation.common.AppPrefs
import com.quavavia.missinginformation.common.AppPrefs.AppMode
import com.quavavia.missinginformation.common.IntentLauncher
import com.quavavia.missinginformation.common.LocaleContextWrapper
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.common.replaceFragment
import com.quavavia.missinginformation.common.setupForAccessibility
import com.quavavia.missinginformation.fragments.ContactFragment
import com.quavavia.missinginformation.fragments.DashboardFragment
import com.quavavia.missinginformation.fragments.FaqFragment
import com.quavavia.missinginformation.fragments.LoginFragment
import com.quavavia.missinginformation.localization.DelegatingLayoutFactory
import com.quavavia.missinginformation.nysoh.R
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import java.util.Locale

abstract class NavigationActivity : RxAppCompatActivity() {
    /**
     * Stays false until the spinner's first onItemSelected call has been swallowed, so that the
     * initial selection from the stored language is not treated as a user choice.
     */
    private var isSpinnerReady = false
    /**
     * Assigned in onCreate; it stays null until then, so the null-safe calls elsewhere do nothing
     * before it is set.
     */
    var userPrefs: AppPrefs? = null
        private set

    private val disposables = CompositeDisposable()

    /**
     * Opened in onCreate and closed in onDestroy; the two calls are paired for this activity's
     * lifetime.
     */
    private var realm: Realm? = null
    private var apiService: MissingInformationApi? = null

    /**
     * Needed later by onPostCreate and onConfigurationChanged, which forward to it so the drawer
     * state stays in step.
     */
    private var drawerToggle: ActionBarDrawerToggle? = null
    var optionsMenu: Menu? = null
        private set

    var previousView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView so the factory gets the AppCompat delegate
        // before any layout is inflated.
        DelegatingLayoutFactory.Companion.install(this, delegate)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_main_nav)

        // Listeners are wired only after setContentView, because findViewById returns views only
        // once the layout exists.
        supportFragmentManager.setupForAccessibility()
        setupListeners()

        // If the client cannot be built, the exception is swallowed and apiService stays null.
        try {
            apiService = ApiClient.getApiService(this)
        } catch (ignored: Exception) {}

        // Must come before setupLanguageSpinner, which reads the stored language from these
        // preferences.
        userPrefs = AppPrefs.getInstance(this)
        realm = Realm.getDefaultInstance()

        setSupportActionBar(findViewById(R.id.toolbar))

        val actionBar = supportActionBar
        actionBar?.let {
            it.setDisplayHomeAsUpEnabled(false)
            it.setDisplayShowHomeEnabled(false)
            it.setDisplayShowTitleEnabled(false)
        }

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        drawerToggle =
            object : ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {
                // Hides the soft keyboard on every drawer state change (dragging, settling, idle),
                // using the drawer layout's window token.
                override fun onDrawerStateChanged(newState: Int) {
                    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(findViewById<ViewGroup>(R.id.drawerLayout).windowToken, 0)
                }

                override fun onDrawerOpened(drawerView: View) {
                    super.onDrawerOpened(drawerView)

                    // The announcement is posted 500 ms after the drawer opens rather than sent at
                    // once.
                    val handler = Handler()
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            drawerView.announceForAccessibility(getString(R.string.menu_open_action))
                        }
                    }, 500)
                }

                override fun onDrawerClosed(drawerView: View) {
                    super.onDrawerClosed(drawerView)
                    findViewById<DrawerLayout>(R.id.drawerLayout).announceForAccessibility(getString(R.string.menu_closed_action))
                }
            }
        // The built-in hamburger indicator is turned off; the drawer is opened instead by the
        // openDrawer image through updateMenuVisibility.
        drawerToggle?.isDrawerIndicatorEnabled = false
        drawerLayout.addDrawerListener(drawerToggle!!)

        setupLanguageSpinner()

        disableNavButtonTransform()

        // Keeps the soft keyboard hidden when the window first gets focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        val xBtn = findViewById<ImageView>(R.id.xBtn)
        // The close button only hides the zoom overlay; onBackPressed hides the same group too.
        xBtn.setOnClickListener {
            val frame = findViewById<Group>(R.id.photoZoomContainer)
            frame.visibility = View.GONE
        }
    }

    /**
     * Clearing the transformation method shows the button labels exactly as written in the
     * resources, with no automatic upper-casing.
     */
    private fun disableNavButtonTransform() {
        findViewById<Button>(R.id.navDashBoard).transformationMethod = null
        findViewById<Button>(R.id.navContactUs).transformationMethod = null
        findViewById<Button>(R.id.navPrivacyPolicy).transformationMethod = null
        findViewById<Button>(R.id.navLogin).transformationMethod = null
        findViewById<Button>(R.id.navLogout).transformationMethod = null
    }

    private fun setBackButtonListener() {
        val ibBack = findViewById<ImageView>(R.id.backButton)
        if (ibBack != null) {
            ibBack.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackPressed()
                }
            })
        }
    }

    private fun setDrawerButtonListener() {
        findViewById<ImageView>(R.id.openDrawer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                updateMenuVisibility()
            }
        })
    }

    /**
     * Builds a two-entry list whose indexes are fixed: 0 is English and 1 is Spanish, and both
     * onItemSelected and the initial selection depend on that order.
     */
    private fun setupLanguageSpinner() {
        val languages = ArrayList<String>()
        languages.add(getString(R.string.english))
        languages.add(getString(R.string.spanish))

        val adapter: ArrayAdapter<String>

        adapter = ArrayAdapter(this, R.layout.language_spinner_item, languages)

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.languageSelectionSpinner).adapter = adapter

        val lang = userPrefs?.getCurrentLanguage()
        // A stored "es" selects index 1; any other value, including null, selects English at index
        // 0.
        findViewById<Spinner>(R.id.languageSelectionSpinner).setSelection(if (lang == "es") 1 else 0)

        findViewById<Spinner>(R.id.languageSelectionSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Avoid processing the first call to this despite that the listener is set after
                // the adapter and selected position is set to the user's persisted preference
                if (isSpinnerReady) {
                    // Each known position stores the language code, applies the locale and shows a
                    // progress dialog before the app reopens in StartMode.
                    when (position) {
                        0 -> {
                            AnalyticsTracker.DEFAULT.trackButtonClick("ActionBar", "language.english")
                            userPrefs?.setCurrentLanguage("en")
                            UiHelper.setLocale(this@NavigationActivity, Locale.ENGLISH)
                            UiHelper.showProgressDialog(this@NavigationActivity)
                        }
                        1 -> {
                            AnalyticsTracker.DEFAULT.trackButtonClick("ActionBar", "language.spanish")
                            userPrefs?.setCurrentLanguage("es")
                            UiHelper.setLocale(this@NavigationActivity, Locale("es", "ES"))
                            UiHelper.showProgressDialog(this@NavigationActivity)
                        }
                        else -> {
                            // Returning here skips the openForMode call below, so an unknown
                            // position changes nothing.
                            return
                        }
                    }
                    (application as MaximusApp).openForMode(this@NavigationActivity, AppMode.StartMode)
                } else { // Wait for the first call to this
                    isSpinnerReady = true
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    /**
     * Every drawer button shares one listener, and updateNavState tells them apart by view id.
     */
    private fun setupNavListeners() {
        val navButtons = listOf(
            findViewById<Button>(R.id.navFaq),
            findViewById<Button>(R.id.navDashBoard),
            findViewById<Button>(R.id.navContactUs),
            findViewById<Button>(R.id.navPrivacyPolicy),
            findViewById<Button>(R.id.navLogin),
            findViewById<Button>(R.id.navLogout)
        )
        for (item in navButtons) {
            item.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    updateNavState(view!!)
                }
            })
        }
    }

    private fun setupListeners() {
        setBackButtonListener()
        setDrawerButtonListener()
        setupNavListeners()
    }

    /**
     * Each fragment branch first checks the top (last) fragment in the manager and skips the
     * replacement when that type is already shown. For example, tapping Dashboard while a
     * DashboardFragment is last only logs the event and closes the drawer.
     */
    private fun updateNavState(view: View) {
        when (view.id) {
            R.id.navContactUs -> {
                AnalyticsTracker.DEFAULT.trackMenuEvent("Contact Us")

                val fms = supportFragmentManager.fragments
                if (fms[fms.size - 1] !is ContactFragment) {
                    // Contact and FAQ show the action bar again before swapping fragments;
                    // Dashboard and Login leave its visibility unchanged.
                    setToggleEnabled(true)
                    replaceFragment(ContactFragment.Companion.newInstance(), ContactFragment.getFragmentTag(), false, false)
                }
            }
            R.id.navDashBoard -> {
                AnalyticsTracker.DEFAULT.trackMenuEvent("Dashboard")

                val fms = supportFragmentManager.fragments
                if (fms[fms.size - 1] !is DashboardFragment) {
                    replaceFragment(DashboardFragment.newInstance(), DashboardFragment.tag, false, false)
                }
            }
            R.id.navFaq -> {
                AnalyticsTracker.DEFAULT.trackMenuEvent("FAQs")

                val fms = supportFragmentManager.fragments
                if (fms[fms.size - 1] !is FaqFragment) {
                    setToggleEnabled(true)
                    replaceFragment(FaqFragment.newInstance(), FaqFragment.tag, false, false)
                }
            }
            R.id.navLogin -> {
                AnalyticsTracker.DEFAULT.trackMenuEvent("Login")

                val fms = supportFragmentManager.fragments
                if (fms[fms.size - 1] !is LoginFragment) {
                    replaceFragment(LoginFragment.newInstance(), LoginFragment.getLogTag(), allowStateLoss = false)
                }
            }
            R.id.navLogout -> {
                AnalyticsTracker.DEFAULT.trackMenuEvent("Logout")

                // Logout asks for confirmation first; only the accept action clears the session,
                // closes the drawer and switches the app to StartMode, while cancel does nothing.
                UiHelper.showMessageDialog(this,
                    R.string.are_you_sure_logout, {
                        AppPrefs.getInstance(this).clearSession()
                        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
                        drawerLayout?.closeDrawer(findViewById<LinearLayout>(R.id.layout_menu))
                        (application as MaximusApp).applyMode(AppMode.StartMode)
                    }, {},
                    acceptText = R.string.yes_log_out,
                    cancelText = R.string.no_stay_logged_in)
            }
            R.id.navPrivacyPolicy -> {
                AnalyticsTracker.DEFAULT.trackMenuEvent("Privacy Policy")
                // The privacy policy opens outside the fragment stack, so no fragment is replaced
                // for it.
                IntentLauncher.openPrivacyPolicy(this)

                val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
                drawerLayout?.closeDrawer(findViewById<LinearLayout>(R.id.layout_menu))
            }
        }

        // Runs after every branch, so any drawer button closes the drawer. For logout, this
        // happens while the confirmation dialog is still open.
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        drawerLayout?.closeDrawer(findViewById<LinearLayout>(R.id.layout_menu))
    }

    /**
     * Shows exactly one of Login or Logout, depending on whether the stored mode is LoggedInMode.
     * It then opens the drawer and logs the menu-open event only if the drawer was closed.
     */
    fun updateMenuVisibility() {
        if (userPrefs?.getCurrentMode() == AppMode.LoggedInMode) {
            findViewById<Button>(R.id.navLogin).visibility = View.GONE
            findViewById<Button>(R.id.navLogout).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.navLogin).visibility = View.VISIBLE
            findViewById<Button>(R.id.navLogout).visibility = View.GONE
        }

        if (!findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(findViewById<LinearLayout>(R.id.layout_menu))
            AnalyticsTracker.DEFAULT.trackButtonClick("Menu", "menu.open")
        }
    }

    /** Looks a view of the screen up by id; subclasses may keep the views they find. */
    open fun findViewCachedById(id: Int): View? = findViewById(id)
    /**
     * Goes through the open method, so a subclass override of findViewCachedById also applies to
     * callers of this name.
     */
    fun findCachedViewById(id: Int): View? = findViewCachedById(id)

    fun hideKeyboard(view: View?) = com.quavavia.missinginformation.common.hideKeyboard(this, view)

    /**
     * Sets the title text, makes the title view visible and announces the new title to
     * accessibility services.
     */
    fun setToolbarTitle(title: String) {
        var tv = findViewById<TextView>(R.id.toolbar_title)
        tv?.text = title

        tv = findViewById(R.id.toolbar_title)
        tv?.visibility = View.VISIBLE

        tv = findViewById(R.id.toolbar_title)
        tv?.announceForAccessibility(title)
    }

    /**
     * Copies the base context's resource configuration, including the locale applied in
     * attachBaseContext, into the override, keeping only the override's own uiMode.
     */
    override fun applyOverrideConfiguration(overrideConfig: Configuration?) {
        overrideConfig?.let {
            val uiMode = it.uiMode
            it.setTo(baseContext.resources.configuration)
            it.uiMode = uiMode
        }
        super.applyOverrideConfiguration(overrideConfig)
    }

    override fun attachBaseContext(newBase: Context) {
        // Uses the stored language if present, otherwise the device default locale's language, and
        // wraps the context before AppCompat attaches it.
        val language = AppPrefs.getInstance(newBase).getCurrentLanguage() ?: Locale.getDefault().language
        super.attachBaseContext(LocaleContextWrapper.wrapWithLanguage(newBase, language))
    }

    /**
     * Header mode swaps the drawer icon for the back and cancel buttons. The language spinner is
     * hidden whichever way the flag is set.
     */
    fun setHeaderMode(isInHeaderMode: Boolean) {
        findViewById<ImageView>(R.id.openDrawer).visibility = if (isInHeaderMode) View.GONE else View.VISIBLE
        findViewById<ImageView>(R.id.backButton).visibility = if (isInHeaderMode) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.cancelButton).visibility = if (isInHeaderMode) View.VISIBLE else View.GONE
        findViewById<Spinner>(R.id.languageSelectionSpinner).visibility = View.GONE
    }

    fun setBackButtonVisible(isVisible: Boolean) {
        findViewById<ImageView>(R.id.backButton).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Hides the language spinner whether the cancel button is shown or hidden.
     */
    fun setCancelButtonVisible(isVisible: Boolean) {
        findViewById<TextView>(R.id.cancelButton).visibility = if (isVisible) View.VISIBLE else View.GONE
        findViewById<Spinner>(R.id.languageSelectionSpinner).visibility = View.GONE
    }

    fun setOpenDrawerVisible(isVisible: Boolean) {
        findViewById<ImageView>(R.id.openDrawer).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setLanguageSpinnerVisible(isVisible: Boolean) {
        findViewById<Spinner>(R.id.languageSelectionSpinner).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Has the same effect as setOpenDrawerVisible; both toggle the openDrawer image.
     */
    fun setDrawerIconVisible(isVisible: Boolean) {
        findViewById<ImageView>(R.id.openDrawer).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Despite the name, this shows or hides the whole support action bar rather than the drawer
     * toggle.
     */
    fun setToggleEnabled(enabled: Boolean) {
        if (!enabled) {
            supportActionBar?.hide()
        } else {
            supportActionBar?.show()
        }
    }

    /**
     * Only the dashboard button follows the flag; Contact Us and Privacy Policy are made visible
     * in both cases.
     */
    fun setNavButtonsVisible(isVisible: Boolean) {
        findViewById<Button>(R.id.navDashBoard).visibility = if (isVisible) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.navContactUs).visibility = View.VISIBLE
        findViewById<Button>(R.id.navPrivacyPolicy).visibility = View.VISIBLE
    }

    /**
     * On each touch or key event, a timed-out session is first reset through the application.
     * While the application's dialog is showing, the activity is not recorded; otherwise
     * recordInactivityLogout is called on the preferences.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()

        val app = application as MaximusApp
        // The double-bang assumes onCreate has already set userPrefs.
        if (userPrefs!!.isInactivityTimedOut()) {
            app.dismissAndReset()
        }

        if (app.dialog != null && app.dialog!!.isShowing) {
            return
        }
        userPrefs?.recordInactivityLogout()
    }

    override fun onPause() {
        super.onPause()
        // Pending analytics events are flushed before the collector is told to stop collecting in
        // the background.
        WebtrendsCollector.getInstance().flushAndStop()
        // Disable the data collector while in the background
        WebtrendsCollector.getInstance().sendEventWithFlag("wt_dc_enabled", "false", true)
    }

    override fun onResume() {
        super.onResume()
        // Re-enable the data collector on return to the foreground
        WebtrendsCollector.getInstance().sendEventWithFlag("wt_dc_enabled", "true", true)
        WebtrendsCollector.getInstance().flush()
    }

    /**
     * Invalidates the menu and then rebuilds it at once through onCreateOptionsMenu with the
     * stored optionsMenu, returning that method's result.
     */
    fun refreshOptionsMenu(): Boolean {
        invalidateOptionsMenu()
        return onCreateOptionsMenu(optionsMenu)
    }

    /**
     * Back is handled in a fixed order: an open photo zoom overlay closes first, then an open
     * drawer, and only then does the default back behaviour run.
     */
    override fun onBackPressed() {
        val photoZoomContainer = findViewById<Group>(R.id.photoZoomContainer)

        if (photoZoomContainer != null && photoZoomContainer.visibility == View.VISIBLE) {
            photoZoomContainer.visibility = View.GONE
        } else {
            val drawer = findViewById<DrawerLayout>(R.id.drawerLayout)
            if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(findViewById<LinearLayout>(R.id.layout_menu))
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forwards the change so the drawer toggle can refresh its state for the new
        // configuration.
        drawerToggle!!.onConfigurationChanged(newConfig)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Syncs the toggle with the drawer's restored open or closed state after onCreate and any
        // state restore have finished.
        drawerToggle?.syncState()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the Realm instance opened in onCreate and disposes any subscriptions added to the
        // composite.
        realm?.close()
        disposables.dispose()
    }

}
