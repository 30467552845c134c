/*
 * Hosts a three-page form on a pager whose swiping starts off: page 0 holds the assistor's
 * details, page 1 the client's information and page 2 the assistor's notes, each a child fragment
 * the adapter supplies by index. Next validates or submits the current page before moving on, and
 * Login saves the notes and opens the submission screen. onPageSelected reruns each page's checks
 * when it becomes current, sends the pager back a page if they fail, and swaps the banner text and
 * button visibility. currentStep, set there, gates the enable callbacks passed to the adapter. The
 * toolbar back button, system back and the cancel dialog steer out of the flow.
 */
package com.quavavia.missinginformation.fragments

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.quavavia.missinginformation.common.AppPrefs
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.common.hideKeyboard
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.activities.AssistorFlowSubmissionActivity
import com.quavavia.missinginformation.ui.activities.OnboardUserActivity
import com.quavavia.missinginformation.ui.adapters.ThreeStepPagerAdapter
import com.quavavia.missinginformation.ui.views.CustomViewPager
import com.rd.PageIndicatorView

class AssistorFlowFragment : BaseFragment() {

    companion object {
        private val TAG = AssistorFlowFragment::class.java.simpleName
        /**
         * Read-only access to the private TAG, the class's simple name.
         */
        val logTag: String get() = TAG

        fun newInstance(): AssistorFlowFragment {
            return AssistorFlowFragment()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Below Lollipop the window flags are left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity?.window
            // Letting the window draw the system bar backgrounds and clearing the translucent
            // status flag makes the status bar opaque and drawn by the app while this flow is
            // shown.
            window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_assistor_flow, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup order matters: setupButtonListeners and setupPageChangeListener look up the
        // pager's adapter only when they fire, but each step needs the inflated view, because
        // requireView throws before onCreateView has returned a view.
        setupToolbar()
        setupButtonListeners()
        setupViewPager()
        setupPageChangeListener()
    }

    /**
     * Mirrors the pager's selected index, 0 to 2, and is written only in onPageSelected.
     * updateFirstStepControls and updateSecondStepControls read it to ignore callbacks from pages
     * that are not current.
     */
    var currentStep = 0

    private fun setupToolbar() {
        val openDrawer = requireView().findViewById<ImageView>(R.id.openDrawer)
        // GONE removes the drawer icon from the layout.
        openDrawer.visibility = View.GONE

        val backButton = requireView().findViewById<ImageView>(R.id.backButton)
        // INVISIBLE, unlike GONE, keeps the back button's space, so the toolbar does not shift
        // when later pages show it.
        backButton.visibility = View.INVISIBLE
        val cancelButton = requireView().findViewById<TextView>(R.id.cancelButton)
        cancelButton.visibility = View.VISIBLE
        backButton.setOnClickListener { goBack() }
        cancelButton.setOnClickListener {
            UiHelper.showMessageDialog(
                activity as AppCompatActivity,
                R.string.cancel_submission_warning_message,
                {
                    // The first lambda handed to the dialog resets the mode to AcceptedTerms and
                    // records that the user left through this flow's cancel before leaving.
                    session?.setCurrentMode(AppPrefs.AppMode.AcceptedTerms)
                    session?.setCancelFromAssistorFlow(true)
                    val intent = Intent(activity as AppCompatActivity, OnboardUserActivity::class.java)
                    // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
                    // OnboardUserActivity in the task instead of stacking a new copy on top; the
                    // host activity is then finished explicitly.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    (activity as AppCompatActivity).finish()
                },
                {},
                null,
                true,
                null,
                R.string.leave,
                R.string.stay
            )
        }
    }

    private fun setupButtonListeners() {
        // Installs the root-layout touch handler that hides the keyboard, alongside the Next and
        // Login listeners.
        setupTouchListener()
        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener {
            // Pages are index-bound: 0 is AssistorFragment, 1 is
            // ClientInfoFragment, 2 is AssistorFlowStep3Fragment. Reordering pages makes
            // these casts throw. A null adapter also fails the cast.
            val viewPager = requireView().findViewById<CustomViewPager>(R.id.viewPager)
            // Because the && checks validateAndSave first, page 0's validateAndSave runs on every
            // press, whatever the current page. On page 1 that call's result does not matter:
            // currentItem is not 0, so control falls to the else-if and the client page is
            // submitted.
            if ((viewPager
                    .adapter
                    ?.instantiateItem(viewPager, 0)
                        as AssistorFragment
                        ).validateAndSave()
                && viewPager.currentItem == 0
            ) {
                // Moving to page 1 triggers onPageSelected(1), which runs page 0's validation
                // again before it keeps the page.
                viewPager.currentItem = 1
                val backButton = requireView().findViewById<ImageView>(R.id.backButton)
                backButton.visibility = View.VISIBLE
            } else if (viewPager.currentItem == 1) {
                if ((viewPager
                        .adapter
                        ?.instantiateItem(viewPager, 1)
                            as ClientInfoFragment
                            ).submitClientInfo()
                ) {
                    // Moving to page 2 triggers onPageSelected(2), which submits the client info
                    // once more and shows the Login button.
                    viewPager.currentItem = 2
                    val backButton = requireView().findViewById<ImageView>(R.id.backButton)
                    backButton.visibility = View.VISIBLE
                }
            }
        }
        // Login is visible only on page 2. It opens the submission screen only when the notes page
        // reports that saveNotes succeeded; otherwise nothing changes here.
        requireView().findViewById<Button>(R.id.btnLogin).setOnClickListener {
            val viewPager = requireView().findViewById<CustomViewPager>(R.id.viewPager)
            if ((viewPager
                    .adapter
                    ?.instantiateItem(viewPager, 2)
                        as AssistorFlowStep3Fragment
                        ).saveNotes()
            ) {
                openSubmissionActivity()
            }
        }
    }

    private fun openSubmissionActivity() {
        startActivity(Intent(requireActivity(), AssistorFlowSubmissionActivity::class.java))
    }

    private fun setupPageChangeListener() {
        // Last pager position plus fraction, kept across onPageScrolled calls; it is captured by
        // the listener below and starts at 0.
        var lastOffset = 0f
        requireView().findViewById<CustomViewPager>(R.id.viewPager).addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(position: Int) {}
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    // The indicator follows the left-hand page while scrolling; onPageSelected
                    // sets it again once the page is settled.
                    requireView().findViewById<PageIndicatorView>(R.id.pageIndicator)
                        .setSelected(position)

                    // Example: leaving page 1 toward page 0, position 0 with offset 0.7 gives 0.7.
                    // That is below the previous 1.0, so scrollingLeft is true. Equal values count
                    // as left too, because of <=.
                    val newOffset = position + positionOffset
                    val scrollingLeft = newOffset <= lastOffset
                    onScrollDirectionChanged(scrollingLeft)
                    lastOffset = newOffset
                }

                // Every page change dismisses the client page's dialog and hides the keyboard
                // first, then updates currentStep before the per-page handling. Pages 1 and 2
                // return from within their branches, so only page 0, or page 1 when page 0 fails
                // validation, reaches the indicator reset and onStepChanged(1) at the end.
                override fun onPageSelected(position: Int) {
                    val viewPager = requireView().findViewById<CustomViewPager>(R.id.viewPager)
                    (viewPager
                        .adapter
                        ?.instantiateItem(viewPager, 1)
                            as ClientInfoFragment
                            ).dismissDialog()
                    // assistorFlowActivity comes from BaseFragment; when it is null the keyboard
                    // is left as it is.
                    assistorFlowActivity
                        ?.let { activity ->
                            hideKeyboard(
                                activity,
                                requireView().findViewById<ConstraintLayout>(R.id.rootLayout)
                            )
                        }
                    // Updated before the branches so that callbacks fired while the page is being
                    // set up are gated against the new step.
                    currentStep = position
                    when (position) {
                        // Page 0 is told to refresh its validity and has its fields disabled, and
                        // they are re-enabled after the delay below. Next is shown, Login is
                        // hidden and the back button is hidden, since going back from page 0
                        // leaves the activity.
                        0 -> {
                            (viewPager
                                .adapter
                                ?.instantiateItem(viewPager, 0)
                                    as AssistorFragment
                                    ).notifyValidity()
                            (viewPager
                                .adapter
                                ?.instantiateItem(viewPager, 0)
                                    as AssistorFragment
                                    ).disableFields()
                            val bannerMessage =
                                requireView().findViewById<TextView>(R.id.assistorFlowBannerMessage)
                            bannerMessage.text = getString(R.string.assistor_info_description)
                            requireView().findViewById<Button>(R.id.btnNext).visibility =
                                View.VISIBLE
                            requireView().findViewById<Button>(R.id.btnLogin).visibility =
                                View.INVISIBLE
                            val backButton = requireView().findViewById<ImageView>(R.id.backButton)
                            backButton.visibility = View.INVISIBLE
                            // The 800 ms delay lets the page finish settling before
                            // enableFields. By then the view may be gone, and requireView
                            // throws, so the call is wrapped and the failure only logged.
                            Handler().postDelayed({
                                try {
                                    val pager =
                                        requireView().findViewById<CustomViewPager>(R.id.viewPager)
                                    (pager
                                        .adapter
                                        ?.instantiateItem(pager, 0)
                                            as AssistorFragment
                                            ).enableFields()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }, 800L)
                        }
                        1 -> {
                            requireView().findViewById<Button>(R.id.btnNext).visibility =
                                View.VISIBLE
                            requireView().findViewById<Button>(R.id.btnLogin).visibility =
                                View.INVISIBLE
                            // isAdded on page 0 is checked before validateAndSave. If it is false,
                            // only the banner changes and the method returns, skipping the step
                            // callbacks.
                            if ((viewPager
                                    .adapter
                                    ?.instantiateItem(viewPager, 0)
                                        as AssistorFragment
                                        ).isAdded
                            ) {
                                (viewPager
                                    .adapter
                                    ?.instantiateItem(viewPager, 1)
                                        as ClientInfoFragment
                                        ).notifyValidity()

                                // Page 1 is kept only while page 0 still validates. On success the
                                // client page loses focus now and regains it after 800 ms, and
                                // onStepChanged gets 2, the one-based step.
                                if ((viewPager
                                        .adapter
                                        ?.instantiateItem(viewPager, 0)
                                            as AssistorFragment
                                            ).validateAndSave()
                                ) {
                                    (viewPager
                                        .adapter
                                        ?.instantiateItem(viewPager, 1)
                                            as ClientInfoFragment
                                            ).disableFocus()
                                    val bannerMessage =
                                        requireView().findViewById<TextView>(R.id.assistorFlowBannerMessage)
                                    bannerMessage.text = getString(R.string.client_info_description)
                                    Handler().postDelayed({
                                        try {
                                            val pager =
                                                requireView().findViewById<CustomViewPager>(R.id.viewPager)
                                            (pager
                                                .adapter
                                                ?.instantiateItem(pager, 1)
                                                    as ClientInfoFragment
                                                    ).enableFocus()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }, 800L)
                                    onStepChanged(2)
                                    return
                                } else {
                                    // Validation failed, so the pager returns to page 0. This
                                    // branch does not return: execution leaves the when and resets
                                    // the indicator to 0 with onStepChanged(1).
                                    viewPager.currentItem = 0
                                }
                            } else {
                                val bannerMessage =
                                    requireView().findViewById<TextView>(R.id.assistorFlowBannerMessage)
                                bannerMessage.text = getString(R.string.client_info_description)
                                return
                            }
                        }
                        2 -> {
                            // Same pattern as page 1: isAdded on the client page gates everything, and
                            // a false result leaves the UI as it was.
                            if ((viewPager
                                    .adapter
                                    ?.instantiateItem(viewPager, 1)
                                        as ClientInfoFragment
                                        ).isAdded
                            ) {
                                (viewPager
                                    .adapter
                                    ?.instantiateItem(viewPager, 2)
                                        as AssistorFlowStep3Fragment
                                        ).notifyDataReady()

                                // Page 2 is kept only if the client info submits. On success Login
                                // replaces Next and is enabled, and editing on the notes page is
                                // switched off until the delayed enableEditing runs.
                                if ((viewPager
                                        .adapter
                                        ?.instantiateItem(viewPager, 1)
                                            as ClientInfoFragment
                                            ).submitClientInfo()
                                ) {
                                    (viewPager
                                        .adapter
                                        ?.instantiateItem(viewPager, 2)
                                            as AssistorFlowStep3Fragment
                                            ).disableEditing()
                                    val bannerMessage = requireView().findViewById<TextView>(
                                        R.id.assistorFlowBannerMessage
                                    )
                                    bannerMessage.text = getString(R.string.assistor_notes_title)
                                    val btnNext = requireView().findViewById<Button>(R.id.btnNext)
                                    btnNext.visibility = View.INVISIBLE
                                    val btnLogin = requireView().findViewById<Button>(R.id.btnLogin)
                                    btnLogin.visibility = View.VISIBLE
                                    btnLogin.isEnabled = true
                                    Handler().postDelayed({
                                        try {
                                            val pager =
                                                requireView().findViewById<CustomViewPager>(R.id.viewPager)
                                            (pager
                                                .adapter
                                                ?.instantiateItem(pager, 2)
                                                    as AssistorFlowStep3Fragment
                                                    ).enableEditing()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }, 800L)
                                    onStepChanged(3)
                                    return
                                } else {
                                    // Submission failed, so the pager returns to page 1 and the
                                    // indicator is set to 1 by hand. onStepChanged gets 2,
                                    // matching the page shown.
                                    viewPager.currentItem = 1
                                    val pageIndicator =
                                        requireView().findViewById<PageIndicatorView>(R.id.pageIndicator)
                                    pageIndicator.setSelected(1)
                                    onStepChanged(2)
                                    return
                                }
                            } else {
                                return
                            }
                        }
                        else -> return
                    }
                    val pageIndicator =
                        requireView().findViewById<PageIndicatorView>(R.id.pageIndicator)
                    pageIndicator.setSelected(0)
                    onStepChanged(1)
                }
            }
        )
    }

    /**
     * Receives the one-based step, 1 to 3, from onPageSelected after each settled page change.
     */
    fun onStepChanged(step: Int) {
    }

    /**
     * Receives the direction computed in onPageScrolled for each scroll callback.
     */
    fun onScrollDirectionChanged(scrollingLeft: Boolean) {
    }

    private fun setupViewPager() {
        val viewPager = requireView().findViewById<CustomViewPager>(R.id.viewPager)
        // Swiping starts off; the step callbacks turn it on as pages report valid input.
        viewPager.setSwipeEnabled(false)
        viewPager.offscreenPageLimit = 0
        requireView().findViewById<Button>(R.id.btnNext).visibility = View.VISIBLE
        // The adapter gets one callback per step, each taking an enabled flag: the first two drive
        // Next and swiping, the third drives Login.
        val pagerAdapter =
            ThreeStepPagerAdapter(
                childFragmentManager,
                { enabled -> updateFirstStepControls(enabled) },
                { enabled -> updateSecondStepControls(enabled) },
                { enabled -> setLoginEnabled(enabled) },
                viewPager
            )
        viewPager.adapter = pagerAdapter
    }

    private fun updateFirstStepControls(enabled: Boolean) {
        // Ignored from step 2 on, so late reports from page 0 cannot change the shared Next button
        // while another page is in use.
        if (currentStep == 0 || currentStep == 1) {
            requireView().findViewById<CustomViewPager>(R.id.viewPager).setSwipeEnabled(enabled)
            requireView().findViewById<Button>(R.id.btnNext).isEnabled = enabled
        }
    }

    private fun updateSecondStepControls(enabled: Boolean) {
        // On step 1 swiping is always turned on, whatever the flag, while Next follows the flag;
        // on step 2 swiping follows the flag. In both cases the back button is shown.
        if (currentStep == 1 || currentStep == 2) {
            requireView().findViewById<Button>(R.id.btnNext).isEnabled = enabled
            requireView().findViewById<ImageView>(R.id.backButton).visibility = View.VISIBLE
            if (currentStep == 1) {
                requireView().findViewById<CustomViewPager>(R.id.viewPager).setSwipeEnabled(true)
            } else {
                requireView().findViewById<CustomViewPager>(R.id.viewPager).setSwipeEnabled(enabled)
            }
        }
    }

    private fun setLoginEnabled(enabled: Boolean) {
        // Not gated by currentStep: the notes page's flag applies to Login on any step.
        requireView().findViewById<Button>(R.id.btnLogin).isEnabled = enabled
    }

    fun goBack() {
        val viewPager = requireView().findViewById<CustomViewPager>(R.id.viewPager)
        // On page 0 back leaves the flow: the session records the back press and the host activity
        // finishes.
        if (viewPager.currentItem == 0) {
            session?.setAssistorBackPressed(true)
            activity?.finish()
        }
        // currentItem is read again here, after the page-0 branch, so pages 1 and 2 each step back
        // exactly one page. Leaving page 2 keeps the back button visible, and leaving page 1 hides
        // it.
        if (requireView().findViewById<CustomViewPager>(R.id.viewPager).currentItem == 1) {
            requireView().findViewById<CustomViewPager>(R.id.viewPager).currentItem = 0
            val backButton = requireView().findViewById<ImageView>(R.id.backButton)
            backButton.visibility = View.INVISIBLE

        } else if (requireView().findViewById<CustomViewPager>(R.id.viewPager).currentItem == 2) {
            requireView().findViewById<CustomViewPager>(R.id.viewPager).currentItem = 1
            val backButton = requireView().findViewById<ImageView>(R.id.backButton)
            backButton.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing this fragment as the lifecycle owner keeps the callback active only while the
        // fragment is started, and removes it when the fragment is destroyed. While active, every
        // back press goes to goBack instead of the default handling.
        activity
            ?.onBackPressedDispatcher
            ?.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    goBack()
                }
            })
    }

    private fun setupTouchListener() {
        requireView().findViewById<ConstraintLayout>(R.id.rootLayout)
            .setOnTouchListener { v, _ -> hideKeyboardOnTouch(v) }
    }

    /**
     * Returning true consumes the touch after hiding the keyboard for any view that is not a text
     * field. For an EditText, or a null view, false lets the touch pass on.
     */
    private fun hideKeyboardOnTouch(view: View?): Boolean {
        if (view != null && view !is EditText) {
            baseActivity?.let { activity -> hideKeyboard(activity, view) }
            return true
        }
        return false
    }
}
