/*
 * Shows at most one modal error dialog at a time, picking its text from the network state and the
 * kind of exception passed in. The connectivity check runs first. After that, the three API
 * exception types each look up localized strings keyed by the error's lowercased description and
 * message, and fall back to fixed resources when no translation is found. The companion's
 * currentDialog is the only shared state. It blocks new dialogs while one is showing and is
 * cleared by a lifecycle observer when the showing activity is destroyed.
 */
package com.quavavia.missinginformation.api

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.quavavia.missinginformation.api.error.ApiException
import com.quavavia.missinginformation.api.error.ErrorResponseException
import com.quavavia.missinginformation.api.error.ResponseException
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.localization.LocalizedResources
import com.quavavia.missinginformation.nysoh.R

class ErrorDialogs {

    companion object {
        /**
         * Shared by all callers; set after each shown dialog and reset to null only by the
         * ON_DESTROY observer registered in showError.
         */
        private var currentDialog: Dialog? = null

        /**
         * True only when an active network exists and is connected or connecting; no active
         * network counts as offline.
         */
        fun isNetworkAvailable(activity: AppCompatActivity): Boolean {
            val connMgr =
                activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (connMgr.activeNetworkInfo != null) {
                return connMgr.activeNetworkInfo!!.isConnectedOrConnecting
            }
            return false
        }

        fun showError(
            activity: AppCompatActivity,
            e: Throwable? = null,
            callback: (() -> Unit)? = null
        ) {
            // A call made while a dialog is still showing is dropped entirely, so its message is
            // lost and its callback never runs.
            if (currentDialog != null && currentDialog!!.isShowing) {
                return
            }

            var message: Any? = null
            var title: Any?
            var callback = callback
            // When false, the dialog is shown with UiHelper's default title
            var hasTitle = true

            // Being offline outranks any exception, so even a specific API error shows only the
            // network message, with no title.
            if (!isNetworkAvailable(activity)) {
                message = R.string.network_error
                title = null
                hasTitle = false
            } else if (e is ApiException) {
                // The description selects the message and the error's message selects the title;
                // only a missing description translation triggers the fixed login-failure pair.
                val translatedError = LocalizedResources.loader.getCustomString(e.error?.description?.lowercase())
                val translatedMessage = LocalizedResources.loader.getCustomString(e.error?.message?.lowercase())
                if (translatedError == null) {
                    message = R.string.login_request_failure_message
                    title = R.string.login_request_failure_title
                } else {
                    message = translatedError
                    title = translatedMessage
                }
            } else if (e is ResponseException) {
                val translatedError = LocalizedResources.loader.getCustomString(e.error?.description?.lowercase())
                val translatedMessage = LocalizedResources.loader.getCustomString(e.error?.message?.lowercase())
                if (translatedError == null) {
                    message = R.string.submission_request_failure_message
                    title = R.string.submission_request_failure_title
                    // With the fallback text, dismissing the dialog runs nothing, even if the
                    // caller passed a callback.
                    callback = null
                } else {
                    message = translatedError
                    title = translatedMessage
                }
            } else if (e is ErrorResponseException) {
                val translatedError = LocalizedResources.loader.getCustomString(e.error?.description?.lowercase())
                val translatedMessage = LocalizedResources.loader.getCustomString(e.error?.message?.lowercase())
                if (translatedError == null) {
                    message = R.string.default_error
                    // Unlike the other fallbacks, the title here is still the translated message
                    // lookup, while the text falls back to the default error.
                    title = translatedMessage
                    callback = null
                } else {
                    message = translatedError
                    title = translatedMessage
                }
            } else {
                // Reached for a null e or any throwable outside the three API types when online.
                message = R.string.default_error
                title = null
                hasTitle = false
            }

            // Every branch above sets message, so the non-null assertion holds; the title argument
            // is passed only when hasTitle is true.
            currentDialog = if (hasTitle) {
                UiHelper.showMessageDialog(
                    activity,
                    message!!,
                    { callback?.invoke() },
                    title = title,
                    isCancelable = false)
            } else {
                UiHelper.showMessageDialog(
                    activity,
                    message!!,
                    { callback?.invoke() },
                    isCancelable = false)
            }
            // The dialog is let go when its screen is destroyed (closed, or recreated on rotation),
            // so it keeps no finished activity and does not block the next screen's errors.
            val dialog = currentDialog
            // The identity check keeps a later dialog, shown from another screen, from being
            // cleared when this older activity is destroyed.
            activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY && currentDialog === dialog) currentDialog = null
            })
        }
    }
}
