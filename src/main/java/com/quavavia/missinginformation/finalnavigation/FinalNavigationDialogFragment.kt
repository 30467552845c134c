/*
 * Shows a dialog that offers three follow-up choices: submit more, submit for someone else, or
 * finish. onCreate sets the theme, and onCreateView configures the dialog window and inflates the
 * layout. onViewCreated then fills in the first button's label and wires all three buttons. Clicks
 * go to an optional NavigationListener, and each click also dismisses the dialog. Views are found
 * through a lazily built id-to-view cache that onDestroyView empties.
 */
package com.quavavia.missinginformation.finalnavigation

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.quavavia.missinginformation.ResourceIds
import com.quavavia.missinginformation.common.RequestHolder
import com.quavavia.missinginformation.nysoh.R

class FinalNavigationDialogFragment : DialogFragment() {

    interface NavigationListener {
        fun onSubmitMore()
        fun onSubmitForSomeoneElse()
        fun onFinish()
    }

    /**
     * A plain field that is not saved with fragment state, so after the fragment is recreated it
     * stays null until setListener is called again.
     */
    private var listener: NavigationListener? = null
    private var viewCache: HashMap<Int, View>? = null

    // Fills the "<0>" placeholder of the submit-more label with the trimmed name
    private fun updateSubmitMoreText() {
        val name = RequestHolder.Companion.getFullName()
        val text = getString(R.string.submit_another_for_me)

        // The cast throws if the view is not found, so this must run only after the view exists,
        // as onViewCreated ensures.
        var submitMoreButton = findCachedView(ResourceIds.submitMoreButton) as Button

        // If the label has no placeholder, the resource text is used as it is; for example "Submit
        // another for <0>" with name " Jo " becomes "Submit another for Jo".
        if (text.contains("<0>")) {
            submitMoreButton.text = text.replace("<0>", name.trim())
        } else {
            submitMoreButton.text = getString(R.string.submit_another_for_me)
        }
    }

    private fun setupButtons() {
        val buttons = listOf(
            findCachedView(ResourceIds.submitMoreButton) as Button,
            findCachedView(ResourceIds.submitForSomeoneElseButton) as Button,
            findCachedView(ResourceIds.finishButton) as Button
        )

        buttons.forEach { button ->
            button.setOnClickListener { view ->
                when (view.id) {
                    R.id.submitMoreButton -> getListener()?.onSubmitMore()
                    R.id.submitForSomeoneElseButton -> getListener()?.onSubmitForSomeoneElse()
                    R.id.finishButton -> getListener()?.onFinish()
                }
                // Runs even when no listener is set, so every button press closes the dialog.
                dismiss()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateSubmitMoreText()
        setupButtons()
    }

    // Clears the cached views
    fun clearViewCache() {
        viewCache?.clear()
    }

    // Cached findViewById on the fragment's view
    fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View>().also { viewCache = it }
        // Only successful lookups are stored, so a miss made before the view exists returns null
        // and is looked up again on the next call.
        return cache[id] ?: view?.findViewById<View>(id)?.also { cache[id] = it }
    }

    fun getListener(): NavigationListener? {
        return listener
    }

    fun setListener(listener: NavigationListener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.let { dialog ->
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            // This is requested here because window features must be set before the dialog
            // receives its content view.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window.attributes?.windowAnimations = R.style.DialogAnimation
            }
        }

        return inflater.inflate(R.layout.dialog_final_navigation, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptied so that a later view hierarchy is never served views from the destroyed one.
        clearViewCache()
    }
}
