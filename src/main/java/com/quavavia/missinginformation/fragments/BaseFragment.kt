/*
 * Shared base for the app's screens: it reaches its host activity through typed casts, sets up
 * services for each attachment, runs a full-screen loading overlay with a spinning image, and adds
 * to fragment enter animations. onAttach fills apiService, session and a Realm instance before
 * onCreate runs, and onDetach closes that Realm, so subclasses can use these only between those
 * two callbacks. Navigation goes through showFragment to a NavigationActivity host, and Rx
 * subscriptions added to disposables are disposed together in onDestroy.
 */
package com.quavavia.missinginformation.fragments

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.core.view.ViewCompat
import com.quavavia.missinginformation.ResourceIds
import com.quavavia.missinginformation.api.ApiClient
import com.quavavia.missinginformation.api.MissingInformationApi
import com.quavavia.missinginformation.common.AppPrefs
import com.quavavia.missinginformation.common.replaceFragment
import com.quavavia.missinginformation.common.setupForAccessibility
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.activities.AssistorFlowActivity
import com.quavavia.missinginformation.ui.activities.AssistorFlowSubmissionActivity
import com.quavavia.missinginformation.ui.activities.NavigationActivity
import com.quavavia.missinginformation.ui.activities.OnboardUserActivity
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import timber.log.Timber

abstract class BaseFragment : com.trello.rxlifecycle3.components.support.RxFragment() {

    /**
     * Each cast accessor returns null when no activity is attached and throws ClassCastException
     * when the host is a different activity type, so a screen should use the accessor that matches
     * its host.
     */
    val assistorFlowActivity: AssistorFlowActivity?
        get() = activity as AssistorFlowActivity?

    val assistorFlowSubmissionActivity: AssistorFlowSubmissionActivity?
        get() = activity as AssistorFlowSubmissionActivity?

    val baseActivity: NavigationActivity?
        get() = activity as NavigationActivity?

    protected var apiService: MissingInformationApi? = null
        private set

    protected var session: AppPrefs? = null
        private set

    /** The names some screens use for session and baseActivity. */
    protected val mPrefs: AppPrefs? get() = session
    protected val mActivity: NavigationActivity? get() = baseActivity

    private var realm: Realm? = null

    /**
     * Holds the animator started by the most recent showLoading call; hideLoading cancels
     * whichever animator is stored here.
     */
    private var spinnerAnimator: ObjectAnimator? = null

    /**
     * Subclasses add their Rx subscriptions here; once onDestroy has disposed the container,
     * anything added later is disposed at once.
     */
    protected val disposables = CompositeDisposable()

    val onboardUserActivity: OnboardUserActivity?
        get() = activity as OnboardUserActivity?

    fun hideLoading(aLoading: View) {
        aLoading.visibility = View.GONE
        spinnerAnimator?.cancel()
    }

    fun showLoading(aLoading: View) {
        aLoading.setOnTouchListener(TouchConsumer())
        aLoading.visibility = View.VISIBLE

        // Rotates the view found by ResourceIds.loadingSpinner inside the overlay from 0 to 360
        // degrees once every 1000 ms, repeating until hideLoading cancels it.
        spinnerAnimator =
            ObjectAnimator.ofFloat(
                aLoading.findViewById<ImageView>(ResourceIds.loadingSpinner), "rotation",
                0.0f, 360.0f
            ).apply {
                repeatCount = ValueAnimator.INFINITE
                duration = 1000
                start()
                setAutoCancel(false)
            }
    }

    // Swallows touches so nothing under the loading overlay reacts
    class TouchConsumer : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return true
        }
    }


    fun showFragment(aFragment: Fragment, aTag: String, addToStack: Boolean) {

        // Only a NavigationActivity host can swap fragments; any other host, or no host at all,
        // just logs a warning.
        if (activity is NavigationActivity) {
            (baseActivity ?: return).replaceFragment(aFragment, aTag, addToStack)
        } else {
            Timber.w("Activity not instance of BaseActivity")
        }
    }

    /**
     * Runs before onCreate, so the API client, preferences and Realm are ready for every later
     * lifecycle callback of a subclass.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        apiService = ApiClient.getApiService(activity)
        session = AppPrefs.getInstance(activity)
        realm = Realm.getDefaultInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childFragmentManager.setupForAccessibility()
    }

    /**
     * Loads the requested animation and hooks its start to layer the views and hide the keyboard;
     * if loading throws, for example when no animation resource is given, the exception is dropped
     * and null is returned.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {

        try {

            val animation = AnimationUtils.loadAnimation(context, nextAnim)

            animation.setAnimationListener(object : Animation.AnimationListener {

                override fun onAnimationStart(animation: Animation) {

                    val fragmentView: View? = view

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        if (fragmentView != null) {

                            // Only the slide-in-from-right entrance reorders views: the new view
                            // is raised to translation Z 100, the view remembered from the last
                            // such entrance drops to 0, and the new view becomes the remembered
                            // one, so each newly pushed screen draws above the one it covers.
                            if (enter && nextAnim == R.anim.pull_fragment_from_right) {

                                //Put the entering view above the previous one
                                ViewCompat.setTranslationZ(fragmentView, 100f)

                                if (baseActivity?.previousView != null) {

                                    ViewCompat.setTranslationZ(baseActivity!!.previousView!!, 0f)
                                }

                                //Set previous view
                                baseActivity?.previousView = fragmentView
                            }
                        }
                    }

                    try {

                        // When baseActivity is null the cast to InputMethodManager throws and the
                        // empty catch ignores it, so the keyboard is left as it is.
                        val imm = baseActivity?.getSystemService(Activity.INPUT_METHOD_SERVICE)
                                as InputMethodManager

                        if (imm.isActive) {
                            if (fragmentView != null) {
                                imm.hideSoftInputFromWindow(fragmentView.windowToken, 0)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }

                override fun onAnimationEnd(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })

            return animation

        } catch (e: Exception) {
        }

        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /** Drops the views a subclass keeps by id (Java subclasses hold such a cache). */
    open fun clearViewCache() {}

    override fun onDetach() {
        super.onDetach()
        // Pairs with the getDefaultInstance call in onAttach: each attach opens one Realm instance
        // and each detach closes it.
        realm!!.close()
    }
}
