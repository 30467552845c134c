/*
 * Runs a two-step login screen. A ViewPager holds a first-step fragment (email and names check)
 * and a second-step fragment (format check and request submit). This fragment swaps the Next and
 * Login buttons, the subtitle and the page indicator as pages change. Login sends the user request
 * held in RequestHolder through the API. A success code switches the app to logged-in mode, and
 * certain error codes open an account-ID dialog or lock login. The current step is saved to
 * LoginStateStore when the view is destroyed and restored at the end of onViewCreated, after the
 * pager and its listener are set up. Switching language stores the choice, changes the locale and
 * reopens the app in AcceptedTerms mode.
 */
package com.quavavia.missinginformation.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

import com.quavavia.missinginformation.MaximusApp
import com.quavavia.missinginformation.ResourceIds
import com.quavavia.missinginformation.api.DefaultResponse
import com.quavavia.missinginformation.api.MissingInformationApi
import com.quavavia.missinginformation.api.ErrorDialogs
import com.quavavia.missinginformation.api.error.ApiException
import com.quavavia.missinginformation.common.AnalyticsTracker
import com.quavavia.missinginformation.common.ClearButtonWatcher
import com.quavavia.missinginformation.common.FieldValidator
import com.quavavia.missinginformation.common.LoginStateStore
import com.quavavia.missinginformation.common.AppPrefs
import com.quavavia.missinginformation.common.InactivityTimer
import com.quavavia.missinginformation.common.RequestHolder
import com.quavavia.missinginformation.common.ScreenNames
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.common.UnsupportedCharacterFilter
import com.quavavia.missinginformation.common.hideKeyboard
import com.quavavia.missinginformation.common.setOnDrawableEndClickListener
import com.quavavia.missinginformation.model.RatingAlert
import com.quavavia.missinginformation.model.UserProfile2
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.activities.NavigationActivity
import com.quavavia.missinginformation.ui.activities.OnboardUserActivity
import com.quavavia.missinginformation.ui.adapters.TwoStepPagerAdapter
import com.quavavia.missinginformation.ui.views.CustomViewPager
import com.quavavia.missinginformation.ui.views.NoMenuEditText
import com.rd.PageIndicatorView
import common.ui.popup.message.view.MessagePopup

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

/**
 * Reaches the two page fragments through the pager adapter's instantiateItem and casts them to
 * LoginStep1Fragment (position 0) or LoginStep2Fragment (position 1). The cast throws if the
 * adapter returns null or another type.
 */
class LoginFragment : BaseFragment() {

    private fun setupEnglishToggle() {
        // Returns early when English is already stored, so repeated taps neither track a click nor
        // reopen the app.
        view!!.findViewById<Button>(ResourceIds.englishToggle).setOnClickListener {
            if (prefs()?.getLanguage() == "en") return@setOnClickListener
            AnalyticsTracker.DEFAULT.trackButtonClick(
                ScreenNames.DEFAULT.loginScreen,
                "login.language.english"
            )
            prefs()?.setLanguage("en")
            // The locale is applied before markTermsAccepted runs, so the screens it opens resolve
            // strings in the new language.
            applyLocale(Locale.ENGLISH)
            highlightToggle(view?.findViewById<Button>(ResourceIds.englishToggle)!!, view!!.findViewById<Button>(ResourceIds.spanishToggle)!!)
            showLoading(view!!.findViewById(ResourceIds.loading))
            // markTermsAccepted resets LoginStateStore, so whatever step the user had reached is
            // dropped on a language switch.
            markTermsAccepted()
        }
    }

    private fun setupSpanishToggle() {
        view!!.findViewById<Button>(ResourceIds.spanishToggle).setOnClickListener {
            // Compares against the same "es" code that setupToggles uses to choose the Spanish
            // branch.
            if (prefs()?.getLanguage() == "es") return@setOnClickListener
            AnalyticsTracker.DEFAULT.trackButtonClick(
                ScreenNames.DEFAULT.loginScreen,
                "login.language.spanish"
            )
            prefs()?.setLanguage("es")
            applyLocale(Locale("es", "ES"))
            highlightToggle(view?.findViewById<Button>(ResourceIds.spanishToggle)!!, view!!.findViewById<Button>(ResourceIds.englishToggle)!!)
            showLoading(view!!.findViewById(ResourceIds.loading))
            markTermsAccepted()
        }
    }

    /**
     * Does nothing when there is no base activity. Otherwise it clears stored login progress
     * before asking the application, cast to MaximusApp, to open in AcceptedTerms mode.
     */
    private fun markTermsAccepted() {
        baseActivity()?.let {
            LoginStateStore.instance.reset()
            (it.application as MaximusApp).openForMode(
                it,
                AppPrefs.AppMode.AcceptedTerms
            )
        }
    }

    /**
     * Runs only if RequestHolder holds a user; with none, nothing is shown and no call is made.
     * The language falls back to "en" when prefs or the stored language is null, and the request
     * is saved back so later reads of the holder carry it.
     */
    private fun performLogin() {
        RequestHolder.Companion.getUser()?.let { request ->
            request.language = prefs()?.getLanguage() ?: "en"
            RequestHolder.Companion.saveUser(request)
            showLoading(view!!.findViewById(ResourceIds.loading))
            // subscribeOn moves the network call to the io scheduler. observeOn delivers both the
            // response and the error to the main thread, where these handlers touch views. The
            // disposable joins the base fragment's collection.
            val disposable = api()!!.login(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ handleLoginResponse(it) }, { error ->
                    hideLoading(view!!.findViewById(ResourceIds.loading))
                    // Branches are tested top to bottom and the first match wins. Each one first
                    // requires a network connection and an ApiException.
                    when {
                        // Server code 300300 asks for an account ID. The dialog saves it into the
                        // request and calls the login again.
                        ErrorDialogs.isNetworkAvailable(activity as AppCompatActivity) && error is ApiException && error.error.responseCode == 300300 -> {
                            showAccountIdDialog()
                        }
                        // Because && short-circuits, registerFailedLogin is only called for a
                        // 300200 ApiException with a network connection. When it returns false,
                        // the error falls through to the generic branch. When it returns true, the
                        // lock is stored, so later submits show the locked dialog without calling
                        // the API.
                        ErrorDialogs.isNetworkAvailable(activity as AppCompatActivity) && error is ApiException && error.error.responseCode == 300200 && prefs()!!.registerFailedLogin() -> {
                            showLockedDialog()
                            prefs()?.setLoginLocked(true)
                        }
                        else -> {
                            // Only an ApiException sends the user back to an emptied first step.
                            // Other errors, such as connection failures, keep the entered fields.
                            ErrorDialogs.showError(activity as AppCompatActivity, error)
                            if (error is ApiException) {
                                showFirstStep()
                            }
                        }
                    }
                })
            disposables().add(disposable)
        }
    }

    /**
     * The chosen toggle turns black and bold; the other turns text_ash and normal weight.
     */
    private fun highlightToggle(selected: Button, unselected: Button) {
        // The bold and normal styles are applied on top of each toggle's own typeface, not a
        // fixed family.
        selected.setTypeface(selected.typeface, Typeface.BOLD)
        selected.setTextColor(ContextCompat.getColor(context!!, android.R.color.black))
        // Typeface.create with NORMAL gives a non-bold variant first. Passing a bold typeface with
        // NORMAL alone would leave it bold.
        unselected.setTypeface(Typeface.create(unselected.typeface, Typeface.NORMAL), Typeface.NORMAL)
        unselected.setTextColor(ContextCompat.getColor(context!!, R.color.text_ash))
    }

    /**
     * Copies the configuration, sets its locale, then pushes it into the activity resources and
     * the JVM default locale. Both setters are deprecated, hence the suppression. Text already on
     * screen is not reloaded here.
     */
    @Suppress("DEPRECATION")
    private fun applyLocale(locale: Locale) {
        val resources = activity!!.resources
        val config = resources.configuration
        val configCopy = Configuration(config)
        configCopy.locale = locale
        Locale.setDefault(locale)
        resources.updateConfiguration(configCopy, resources.displayMetrics)
    }

    /**
     * Reached from the locked dialog's callback. It clears the held user and login progress and
     * sets StartMode. It then opens OnboardUserActivity with CLEAR_TOP and finishes this activity.
     */
    private fun navigateToOnboardingInternal() {
        RequestHolder.Companion.clearUser()
        LoginStateStore.instance.reset()
        prefs()?.setAppMode(AppPrefs.AppMode.StartMode)
        startActivity(Intent(activity, OnboardUserActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        })
        activity?.finish()
    }

    private fun handleLoginResponse(response: DefaultResponse) {
        hideLoading(view!!.findViewById(ResourceIds.loading))
        // Only 300100 counts as success. Any other code is thrown as ApiException inside the
        // RxJava success consumer, which passes it to performLogin's error handler, so it takes
        // the same branches as a server error.
        when (response.responseCode) {
            300100 -> {
                prefs()?.setAppMode(AppPrefs.AppMode.LoggedInMode)
                (activity!!.application as MaximusApp).startTimeoutMonitor()
                onboardActivity()?.completeOnboarding()
                // A successful login clears the lock flag, so a later failure streak starts again
                // from an unlocked state.
                prefs()?.setLoginLocked(false)
                LoginStateStore.instance.reset()
                // Read-then-write increment through a fresh AppPrefs instance for the context, for
                // example 2 stored logins become 3.
                AppPrefs.getInstance(context).getUserLoginTimes().let {
                    AppPrefs.getInstance(context).setUserLoginTimes(it + 1)
                }
                trackSuccessfulLogin()
            }

            else -> throw ApiException(response)
        }
    }

    /**
     * The listener sits on the root layout and only receives touches that no child consumed.
     */
    private fun bindRootTouchListener() {
        view!!.findViewById<ConstraintLayout>(ResourceIds.rootLayout).setOnTouchListener { v, _ ->
            // Touching anything but a text field hides the keyboard
            if (v != null && v !is EditText) {
                // The touch is consumed even when there is no base activity to hide the keyboard
                // with.
                baseActivity()?.let { hideKeyboard(it, v) }
                true
            } else {
                false
            }
        }
    }

    /**
     * Swiping starts disabled; only the adapter's paging callback turns it on. ViewPager raises an
     * offscreen limit below 1 to 1, so with two pages both stay loaded.
     */
    private fun setupViewPager() {
        view!!.findViewById<CustomViewPager>(ResourceIds.viewPager).setSwipeEnabled(false)
        view!!.findViewById<CustomViewPager>(ResourceIds.viewPager).offscreenPageLimit = 0
        // The adapter gets two callbacks. The first drives swiping and the Next button together;
        // the second, named for the next button, enables the Login button.
        view!!.findViewById<CustomViewPager>(ResourceIds.viewPager)
            .adapter = TwoStepPagerAdapter(
            childFragmentManager,
            { pagingEnabled: Boolean -> setPagingEnabled(pagingEnabled) },
            { nextButtonEnabled: Boolean -> setLoginButtonEnabled(nextButtonEnabled) },
            view!!.findViewById(ResourceIds.viewPager)
        )
    }

    /**
     * Called after validateFormats passes. submitRequest runs before the lock check, so it runs
     * even when login is locked. Then either the locked dialog shows or performLogin reads the
     * held request.
     */
    private fun submitLogin() {
        val step2Fragment =
            view?.findViewById<CustomViewPager>(ResourceIds.viewPager)?.let {
                it.adapter?.instantiateItem(it, 1)
            } as LoginStep2Fragment
        step2Fragment.submitRequest()

        if (prefs()!!.isLoginLocked()) {
            showLockedDialog()
        } else {
            performLogin()
        }
    }

    /**
     * One flag controls both swiping and the Next button, so the user can only leave the first
     * page when it reports valid input.
     */
    private fun setPagingEnabled(enabled: Boolean) {
        view!!.findViewById<CustomViewPager>(ResourceIds.viewPager).setSwipeEnabled(enabled)
        view!!.findViewById<Button>(ResourceIds.btnNext).isEnabled = enabled
    }

    private fun setLoginButtonEnabled(enabled: Boolean) {
        view!!.findViewById<Button>(ResourceIds.btnLogin).isEnabled = enabled
    }

    /**
     * Clears stored progress, returns to page 0 (which fires onPageSelected with 0 if the page
     * changes) and empties both steps' fields.
     */
    private fun showFirstStep() {
        LoginStateStore.instance.reset()
        view!!.findViewById<CustomViewPager>(ResourceIds.viewPager).setCurrentItem(0)

        (view?.findViewById<CustomViewPager>(ResourceIds.viewPager)
            ?.let { it.adapter?.instantiateItem(it, 0) } as LoginStep1Fragment).clearFields()
        (view?.findViewById<CustomViewPager>(ResourceIds.viewPager)
            ?.let { it.adapter?.instantiateItem(it, 1) } as LoginStep2Fragment).clearFields()
    }

    /**
     * The stored step is 1-based, so subtracting 1 gives the page index: stored 2 becomes page 1.
     * This matches onDestroyView, which stores currentItem + 1.
     */
    private fun restoreStep() {
        val step = LoginStateStore.instance.state.step - 1
        view!!.findViewById<CustomViewPager>(ResourceIds.viewPager).setCurrentItem(step)
        view!!.findViewById<PageIndicatorView>(ResourceIds.pageIndicator).setSelected(step)

        // Sets the step-two subtitle and buttons directly, alongside whatever onPageSelected does
        // for the restored page.
        if (LoginStateStore.instance.state.step == 2) {
            updateSubtitle()
            view!!.findViewById<Button>(ResourceIds.btnNext).visibility = View.INVISIBLE
            view!!.findViewById<Button>(ResourceIds.btnLogin).visibility = View.VISIBLE
        }
    }

    /**
     * performLogin re-reads RequestHolder, so an account ID just saved by the dialog is sent.
     */
    private fun retryLogin() {
        performLogin()
    }

    /**
     * Replaces the <0> and <1> placeholders with the first and last names in bold tags, then
     * parses the result as HTML. With no held user, the safe calls give null, which is
     * concatenated as the text null.
     */
    @Suppress("DEPRECATION")
    private fun updateSubtitle() {
        val subtitle = getString(R.string.login_step_2)
            .replace(
                "<0>",
                "<b>" + RequestHolder.Companion.getUser()?.firstName + "</b>",
            ).replace(
                "<1>",
                "<b>" + RequestHolder.Companion.getUser()?.lastName + "</b>"
            )
        view!!.findViewById<TextView>(ResourceIds.loginSubtitle).text = Html.fromHtml(subtitle)
    }

    /**
     * Click handlers are wired first. Spanish also stores the timeout message, the button text and
     * a rating alert built from the current resources. Any other value, including null, highlights
     * English.
     */
    private fun setupToggles() {
        setupEnglishToggle()
        setupSpanishToggle()

        when (prefs()?.getLanguage()) {
            "es" -> {
                prefs()?.setTimeoutMessage(getString(R.string.timeout))
                prefs()?.setTimeoutButtonText(getString(R.string.ok))
                prefs()?.setAlert(RatingAlert(activity!!))
                highlightToggle(view?.findViewById<Button>(ResourceIds.spanishToggle)!!, view?.findViewById<Button>(ResourceIds.englishToggle)!!)
            }
            else -> highlightToggle(view?.findViewById<Button>(ResourceIds.englishToggle)!!, view?.findViewById<Button>(ResourceIds.spanishToggle)!!)
        }
    }

    private fun setupButtons() {
        bindRootTouchListener()
        // The drawer button only asks the base activity to update menu visibility, since
        // configureDrawer keeps the drawer itself locked.
        view!!.findViewById<ImageView>(ResourceIds.openDrawer).contentDescription = getString(R.string.menu)
        view!!.findViewById<ImageView>(ResourceIds.openDrawer).setOnClickListener {
            baseActivity()?.updateMenuVisibility()
        }

        // Moves to page 1 only when the first step's email and name check passes.
        view!!.findViewById<Button>(ResourceIds.btnNext).setOnClickListener {
            AnalyticsTracker.DEFAULT.trackButtonClick(ScreenNames.DEFAULT.loginScreen, "login.next")
            val step1Fragment = view?.findViewById<CustomViewPager>(ResourceIds.viewPager)
                ?.let { viewPager ->
                    viewPager.adapter?.instantiateItem(viewPager, 0)
                } as LoginStep1Fragment
            if (step1Fragment.checkEmailAndNames()) {
                view!!.findViewById<CustomViewPager>(ResourceIds.viewPager).setCurrentItem(1)
            }
        }

        // The second step's formats are checked before submitLogin, which does the lock check and
        // the network call.
        view!!.findViewById<Button>(ResourceIds.btnLogin).setOnClickListener {
            AnalyticsTracker.DEFAULT.trackButtonClick(ScreenNames.DEFAULT.loginScreen, "login.login")
            val step2Fragment =
                view?.findViewById<CustomViewPager>(ResourceIds.viewPager)
                    ?.let { viewPager ->
                        viewPager.adapter?.instantiateItem(viewPager, 1)
                    } as LoginStep2Fragment
            if (step2Fragment.validateFormats()) {
                submitLogin()
            }
        }
        view!!.findViewById<ConstraintLayout>(ResourceIds.contentLayout)
    }

    /**
     * While this screen shows, the drawer toggle is off, the drawer is locked closed and the
     * navigation buttons are hidden.
     */
    private fun configureDrawer() {
        baseActivity()?.setToggleEnabled(false)
        baseActivity()?.findViewById<DrawerLayout>(ResourceIds.drawerLayout)
            ?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        baseActivity()?.setNavButtonsVisible(false)
    }

    @Suppress("DEPRECATION")
    private fun setupPageListener() {
        view!!.findViewById<CustomViewPager>(ResourceIds.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) { }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) { }

            // On every page change the indicator follows the page, any step-two dialog is
            // dismissed and the keyboard is hidden.
            override fun onPageSelected(position: Int) {
                view?.findViewById<PageIndicatorView>(ResourceIds.pageIndicator)?.setSelected(position)
                val step2Fragment =
                    view?.findViewById<CustomViewPager>(ResourceIds.viewPager)?.let { viewPager ->
                        viewPager.adapter?.instantiateItem(viewPager, 1)
                    } as LoginStep2Fragment
                step2Fragment.dismissDialog()

                activity?.let { hideKeyboard(it, view?.findViewById<ConstraintLayout>(ResourceIds.rootLayout)) }
                when (position) {
                    // Page 0 shows the title and re-runs the first step's validation, which
                    // re-evaluates Next. It then shows Next and removes Login from the layout.
                    0 -> {
                        AnalyticsTracker.DEFAULT.trackScreenView(ScreenNames.DEFAULT.loginStep1Screen)
                        view!!.findViewById<TextView>(ResourceIds.title).visibility = View.VISIBLE
                        val step1Fragment = view?.findViewById<CustomViewPager>(ResourceIds.viewPager)
                            ?.let { viewPager ->
                                viewPager.adapter?.instantiateItem(viewPager, 0)
                            } as LoginStep1Fragment
                        step1Fragment.validateAndNotify()
                        view!!.findViewById<TextView>(ResourceIds.loginSubtitle)
                            .text = getString(R.string.login_step_1)
                        view!!.findViewById<Button>(ResourceIds.btnNext).visibility = View.VISIBLE
                        view!!.findViewById<Button>(ResourceIds.btnLogin).visibility = View.GONE
                    }

                    // Page 1 returns early if the first-step fragment is not yet added. Otherwise
                    // it re-checks its input and sends the user back to page 0 when the check
                    // fails, which fires this listener again with 0.
                    1 -> {
                        AnalyticsTracker.DEFAULT.trackScreenView(ScreenNames.DEFAULT.loginStep2Screen)
                        view!!.findViewById<TextView>(ResourceIds.title).visibility = View.GONE
                        val step1Fragment = view?.findViewById<CustomViewPager>(ResourceIds.viewPager)
                            ?.let { viewPager ->
                                viewPager.adapter?.instantiateItem(viewPager, 0)
                            } as LoginStep1Fragment
                        if (!step1Fragment.isAdded) return
                        val checkedStep1Fragment = view?.findViewById<CustomViewPager>(ResourceIds.viewPager)
                            ?.let { viewPager ->
                                viewPager.adapter?.instantiateItem(viewPager, 0)
                            } as LoginStep1Fragment
                        if (checkedStep1Fragment.checkEmailAndNames()) {
                            (view?.findViewById<CustomViewPager>(ResourceIds.viewPager)
                                ?.let { viewPager ->
                                    viewPager.adapter?.instantiateItem(viewPager, 1)
                                } as LoginStep2Fragment).disableFocus()
                            updateSubtitle()
                            // INVISIBLE keeps Next's space in the layout, whereas page 0 uses GONE
                            // for Login.
                            view!!.findViewById<Button>(ResourceIds.btnNext).visibility =
                                View.INVISIBLE
                            view!!.findViewById<Button>(ResourceIds.btnLogin).visibility =
                                View.VISIBLE
                            // Focus on step two stays off for 800 ms after the switch. Handler()
                            // binds to this thread's looper, the main one here. If the view is
                            // gone by then, the failed cast is caught and printed.
                            Handler().postDelayed({
                                try {
                                    val step2Fragment2 = view?.findViewById<CustomViewPager>(
                                        ResourceIds.viewPager
                                    )?.let { viewPager ->
                                        viewPager.adapter?.instantiateItem(viewPager, 1)
                                    } as LoginStep2Fragment
                                    step2Fragment2.enableFocus()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }, 800)
                        } else {
                            view!!.findViewById<CustomViewPager>(ResourceIds.viewPager).setCurrentItem(0)
                        }
                    }
                }
            }
        })
    }

    /**
     * Builds a non-cancelable dialog from the shared missing-data layout. Closing it asks for
     * confirmation and then dismisses it and resets to an empty first step.
     */
    private fun showAccountIdDialog() {
        val dialog = Dialog(context!!, R.style.CustomDialogTheme)
        dialog.setContentView(R.layout.dialog_add_missing_data)
        dialog.setCancelable(false)
        dialog.findViewById<TextView>(ResourceIds.title).text = getString(R.string.account_alert_title)
        dialog.findViewById<TextView>(ResourceIds.description).text =
            getString(R.string.account_alert_message)
        dialog.findViewById<TextView>(ResourceIds.itemTitle).text = getString(R.string.account_id)
        dialog.findViewById<NoMenuEditText>(ResourceIds.itemValue).hint =
            getString(R.string.login1_ghost_text)
        dialog.findViewById<Button>(ResourceIds.btnConfirm).text = getString(R.string.login_button)
        dialog.findViewById<ImageView>(ResourceIds.btnClose).setOnClickListener {
            UiHelper.showMessageDialog(
                activity!!,
                R.string.information_not_verified_message,
                {
                    dialog.dismiss()
                    showFirstStep()
                },
                title = R.string.information_not_verified_title,
                isCancelable = false
            )
        }

        // The confirm button stays disabled while the field is blank or holds only the prefix
        val onClearWatcher = ClearButtonWatcher(null) {
            // For example, "AC" or "   " leaves Confirm disabled, while "AC1" enables it.
            val enabled =
                !dialog.findViewById<NoMenuEditText>(ResourceIds.itemValue).text.toString().isBlank() && dialog.findViewById<NoMenuEditText>(
                    ResourceIds.itemValue
                ).text.toString() != "AC"
            dialog.findViewById<Button>(ResourceIds.btnConfirm).isEnabled = enabled
        }
        UiHelper.attachPrefixListeners(
            dialog.findViewById(ResourceIds.itemValue),
            "AC",
            onClearWatcher
        )
        dialog.findViewById<NoMenuEditText>(ResourceIds.itemValue).setOnDrawableEndClickListener {
            dialog.findViewById<NoMenuEditText>(ResourceIds.itemValue)
                .setText("")
        }

        // Setting filters replaces any existing ones. The 12-character cap counts everything in
        // the field.
        dialog.findViewById<NoMenuEditText>(ResourceIds.itemValue).filters =
            arrayOf(UnsupportedCharacterFilter(), InputFilter.LengthFilter(12))
        // An ID that fails FieldValidator shows a format message and keeps the dialog open. A
        // valid one is written into the held request; the !! throws if no user is held. The
        // keyboard is then hidden, the dialog dismissed and the login retried.
        dialog.findViewById<Button>(ResourceIds.btnConfirm).setOnClickListener {
            if (!FieldValidator.isValidAccountId(
                    dialog.findViewById<NoMenuEditText>(ResourceIds.itemValue).text.toString()
                )
            ) {
                UiHelper.showMessageDialog(
                    activity!!,
                    getString(R.string.wrong_accid_format),
                    {}
                )
            } else {
                val request = RequestHolder.Companion.getUser()!!
                request.accountId =
                    dialog.findViewById<NoMenuEditText>(ResourceIds.itemValue).text.toString()
                RequestHolder.Companion.saveUser(request)
                activity?.let { hideKeyboard(it, view) }
                dialog.dismiss()
                retryLogin()
            }
        }
        dialog.show()
    }

    /**
     * Not cancelable, so its only way out is the callback, which clears login data and restarts
     * onboarding.
     */
    private fun showLockedDialog() {
        UiHelper.showMessageDialog(
            activity!!,
            R.string.login_locked_alert_message,
            { navigateToOnboardingInternal() },
            title = R.string.login_locked_alert_title,
            isCancelable = false
        )
    }

    private fun trackSuccessfulLogin() {
        // Requires the host activity to be a NavigationActivity. Eligibility falls back to false
        // without prefs. The popup is constructed with the SUCCESSFUL_LOGINS key and not stored.
        val currentActivity = activity as NavigationActivity
        val isMobileEligible = prefs()?.isMobileEligible() ?: false
        MessagePopup(currentActivity, isMobileEligible, "SUCCESSFUL_LOGINS")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsTracker.DEFAULT.trackScreenView(ScreenNames.DEFAULT.loginScreen)

        InactivityTimer.Companion.stop()
        // Both buttons start disabled until the step fragments report valid input through the
        // adapter callbacks.
        requireView().findViewById<Button>(ResourceIds.btnLogin).isEnabled = false
        requireView().findViewById<Button>(ResourceIds.btnNext).isEnabled = false
        // Clearing transformationMethod shows the toggle labels as written, not through the
        // button's text transformation such as all caps.
        requireView().findViewById<Button>(ResourceIds.spanishToggle).transformationMethod = null
        requireView().findViewById<Button>(ResourceIds.englishToggle).transformationMethod = null
        // Order matters: the pager adapter and page listener must exist before restoreStep moves
        // the pager, so a restored page 1 runs through onPageSelected.
        setupToggles()
        configureDrawer()
        setupButtons()
        setupViewPager()
        setupPageListener()
        restoreStep()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // On API 21 and above, the window draws the system bar backgrounds itself and drops the
        // translucent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity?.window
            window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view is still reachable here after super returns. Page 1 is stored as step 2, for
        // restoreStep to undo.
        LoginStateStore.instance.setStep(view!!.findViewById<CustomViewPager>(ResourceIds.viewPager).currentItem + 1)
    }

    // The names this screen calls BaseFragment's members and the preferences' members by
    private fun prefs(): AppPrefs? = session
    private fun baseActivity() = baseActivity
    private fun api() = apiService
    private fun disposables() = disposables
    private fun onboardActivity() = onboardUserActivity
    /**
     * login is a local name for the API's consumer call.
     */
    private fun MissingInformationApi.login(request: UserProfile2) = consumer(request)
    private fun AppPrefs.getLanguage(): String? = getCurrentLanguage()
    private fun AppPrefs.setLanguage(language: String) = setCurrentLanguage(language)
    /**
     * The Boolean returned by registerLoginAttempt decides in performLogin whether a 300200
     * failure locks login.
     */
    private fun AppPrefs.registerFailedLogin() = registerLoginAttempt()
    private fun AppPrefs.setLoginLocked(locked: Boolean) = setAccountBlocked(locked)
    private fun AppPrefs.isLoginLocked() = isAccountBlocked()
    private fun AppPrefs.setAppMode(mode: AppPrefs.AppMode) = setCurrentMode(mode)
    private fun AppPrefs.setTimeoutButtonText(text: String) = setAcceptButton(text)
    private fun AppPrefs.setAlert(alert: RatingAlert) = setRatingPopupData(alert)

    companion object {
        // The class's simple name, exposed through getLogTag.
        private val TAG = LoginFragment::class.java.simpleName

        fun getLogTag(): String {
            return TAG
        }

        // Plain constructor call with no arguments bundle, so the fragment takes all its state
        // from RequestHolder, LoginStateStore and prefs.
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }
}
