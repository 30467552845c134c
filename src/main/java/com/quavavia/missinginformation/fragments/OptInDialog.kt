package com.quavavia.missinginformation.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.quavavia.missinginformation.common.ClearButtonWatcher
import com.quavavia.missinginformation.common.AppPrefs
import com.quavavia.missinginformation.common.PassThroughTransformation
import com.quavavia.missinginformation.common.PhoneNumberWatcher
import com.quavavia.missinginformation.common.UnsupportedCharacterFilter
import com.quavavia.missinginformation.common.hideKeyboard
import com.quavavia.missinginformation.common.setOnDrawableEndClickListener
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.views.NoMenuEditText
import java.util.regex.Pattern

class OptInDialog : BottomSheetDialogFragment() {
    /**
     * Both callbacks are lateinit and are set by create; a sheet the system recreates gets them
     * again from ReviewFragment.onCreate.
     */
    lateinit var onSubmit: (Boolean?, String?) -> Unit
    lateinit var onDismiss: () -> Unit

    // Returns the entered phone number with all non-digit characters removed.
    private val phoneDigits: String?
        get() = view!!.findViewById<NoMenuEditText>(R.id.etPhoneNumber).text
                ?.replace("[^\\d]".toRegex(), "")

    // Hides the soft keyboard once the sheet is dismissed.
    private fun restoreWindowState() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        activity?.let { hideKeyboard(it, view) }
    }

    private fun setupPhoneField() {
        // Preloads the text field with saved text (if there's any saved).
        val prefs = AppPrefs.getInstance(requireContext())
        view!!.findViewById<NoMenuEditText>(R.id.etPhoneNumber).setHint(R.string.phone_number_ghost_text)

        // Hides the field's text from accessibility services.
        view!!.findViewById<NoMenuEditText>(R.id.etPhoneNumber)
                .setAccessibilityDelegate(NoTextAccessibilityDelegate())
        val number = prefs.smsAlertPhoneNumber
        // The saved number is loaded before any text watcher is attached, so it doesn't count as
        // user interaction or get saved again.
        if (!number.isNullOrEmpty()) view!!.findViewById<NoMenuEditText>(R.id.etPhoneNumber).setText(number)

        // Saves the digits and refreshes the opt-in state whenever the text changes; the end drawable clears the
        // field.
        view!!.findViewById<NoMenuEditText>(R.id.etPhoneNumber).addTextChangedListener(ClearButtonWatcher(view!!
                .findViewById<NoMenuEditText>(R.id.etPhoneNumber)) {
            notifyUserInteraction()
            updateOptInState()
            // Only digits are stored, so "(212) 555-1234" is saved as "2125551234".
            prefs.smsAlertPhoneNumber = phoneDigits
        })
        view!!.findViewById<NoMenuEditText>(R.id.etPhoneNumber).setOnDrawableEndClickListener {
            view!!.findViewById<NoMenuEditText>(R.id.etPhoneNumber).setText("")
        }

        // Limits the input to supported characters and to 14 characters.
        val phoneNumberFilter = UnsupportedCharacterFilter()
        // Assigning the array replaces any filters set in the layout. A length of 14 fits "(212)
        // 555-1234".
        view!!.findViewById<NoMenuEditText>(R.id.etPhoneNumber).filters = arrayOf(
                phoneNumberFilter,
                InputFilter.LengthFilter(14)
        )

        view!!.findViewById<NoMenuEditText>(R.id.etPhoneNumber).addTextChangedListener(PhoneNumberWatcher(view
                !!.findViewById<NoMenuEditText>(R.id.etPhoneNumber)))
        view!!.findViewById<NoMenuEditText>(R.id.etPhoneNumber).transformationMethod = PassThroughTransformation()
    }

    private fun setupOptInSwitch() {
        // Get saved prefs.
        val prefs = AppPrefs.getInstance(requireContext())

        // Set up the toggle
        view!!.findViewById<Switch>(R.id.switchOptIn).setOnCheckedChangeListener { _, isOn: Boolean ->
            notifyUserInteraction()
            updateOptInState()
            prefs.smsAlertOptIn = isOn

            // If the user toggles the opt in switch off, the saved phone number and the field are cleared.
            if (!isOn) {
                prefs.smsAlertPhoneNumber = ""
                view!!.findViewById<NoMenuEditText>(R.id.etPhoneNumber).setText("")
            }
        }
        // This is set after the listener is attached, so restoring a saved state that differs from
        // the switch's current state runs the listener once.
        view!!.findViewById<Switch>(R.id.switchOptIn).isChecked = prefs.smsAlertOptIn
    }

    /**
     * The area code and exchange must start with 2-9, and spaces are removed first. "(212)
     * 555-1234" and "212-555-1234" match, but "112-555-1234" does not.
     */
    private fun isPhoneValid() = Pattern
            .compile("^[(-]?[2-9]\\d{2}[)-]?[2-9]\\d{2}[-]?\\d{4}$")
            .matcher(
                    view!!
                            .findViewById<NoMenuEditText>(R.id.etPhoneNumber)
                            .text
                            .toString()
                            .replace(" ", "")
            )
            .matches()

    // Lets the activity know that the user is interacting with it.
    private fun notifyUserInteraction() {
        activity?.onUserInteraction()
    }

    private fun updateOptInState() {
        // The submit button text should reflect whether the user is opting in or not
        // If we're opted in, people should have to add their phone as well.
        if (view!!.findViewById<Switch>(R.id.switchOptIn).isChecked) {
            view!!.findViewById<LinearLayout>(R.id.viewOptIn).visibility = View.VISIBLE
            // While opted in, submitting needs a valid number. While opted out, submitting is
            // always allowed.
            view!!.findViewById<Button>(R.id.buttonSubmit).isEnabled = isPhoneValid()
            view!!.findViewById<Button>(R.id.buttonSubmit).setText(R.string.consent_button)
        } else {
            // Hide the soft keyboard since the input is being hidden.
            activity?.let { hideKeyboard(it, view) }
            view!!.findViewById<LinearLayout>(R.id.viewOptIn).visibility = View.GONE
            view!!.findViewById<Button>(R.id.buttonSubmit).isEnabled = true
            view!!.findViewById<Button>(R.id.buttonSubmit).setText(R.string.submit_button)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The switch is set up first, so its restore runs before the saved number is in the field.
        setupOptInSwitch()
        setupPhoneField()

        // Fires the on submit when the button gets pressed.
        view.findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            notifyUserInteraction()
            // The first argument is true or null and never false. The second is the saved
            // digits-only number, or null when opted out.
            onSubmit(
                    if (view.findViewById<Switch>(R.id.switchOptIn).isChecked) true else null,

                    if (view.findViewById<Switch>(R.id.switchOptIn).isChecked) {
                        AppPrefs.getInstance(requireContext())
                                .smsAlertPhoneNumber
                    } else null)
            // This triggers onDismiss, so the dismiss callback always runs after onSubmit.
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Expands the sheet when shown; once it settles, it is expanded again unless it was slid below the
        // collapsed position, in which case the dialog is dismissed.
        return super.onCreateDialog(savedInstanceState).apply {
            (this as BottomSheetDialog).setOnShowListener { d ->
                val behavior = BottomSheetBehavior.from((d as BottomSheetDialog)
                        .findViewById<View>(
                                R.id.design_bottom_sheet)!!)
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
                behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    // This stays null until the first onSlide call.
                    var scrollOffset: Float? = null
                    override fun onSlide(bottomSheet: View, slideOffset: Float) {
                        scrollOffset = slideOffset
                    }

                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        if (newState == BottomSheetBehavior.STATE_SETTLING)
                            // Offsets down to -0.1, just below the collapsed position, snap back.
                            // Anything lower dismisses the sheet.
                            if (scrollOffset!! > -0.1f) behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
                            else dismiss()
                    }
                })
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_text_alert_opt_in, container, false)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        notifyUserInteraction()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        notifyUserInteraction()
        restoreWindowState()
        // The keyboard is hidden before the caller is told about the dismissal.
        onDismiss.invoke()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private var AppPrefs.smsAlertOptIn: Boolean
        get() = isSmsAlertOptIn() == true
        set(value) = setSmsAlertOptIn(value)

    companion object Factory {
        fun create(onSubmit: (opt: Boolean?, phone: String?) -> Unit, onDismiss: () -> Unit): BottomSheetDialogFragment =
                OptInDialog()
                        .apply {
                            this.onSubmit = onSubmit
                            this.onDismiss = onDismiss
                        }
    }
}
