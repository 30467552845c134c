/*
 * Collects a client's account number, first name, last name and date of birth on one screen, and
 * tells the host whether all four are filled. Each text change runs nextAction and then
 * notifyValidity, which checks completeness and passes the result to validityCallback. A tap on
 * the date field or Next on the last name opens a date picker, which returns through onDateSet.
 * submitClientInfo then checks each field with FieldValidator and saves the ones that pass to
 * mPrefs. Every field lookup goes through requireView, so these methods need the fragment's view
 * to exist.
 */
package com.quavavia.missinginformation.fragments

import android.os.Bundle
import android.text.InputFilter
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo.IME_ACTION_NEXT
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quavavia.missinginformation.ResourceIds
import com.quavavia.missinginformation.common.ClearButtonWatcher
import com.quavavia.missinginformation.common.FieldValidator
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.common.UnsupportedCharacterFilter
import com.quavavia.missinginformation.common.setOnDrawableEndClickListener
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.views.DatePicker
import com.quavavia.missinginformation.ui.views.DatePickerDialog
import com.quavavia.missinginformation.ui.views.NoMenuEditText
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

class ClientInfoFragment : BaseFragment(), DatePickerDialog.DatePickerListener {

    /**
     * Receives true only when isFormComplete finds every field filled; while it is null, validity
     * changes are not reported.
     */
    var validityCallback: ((Boolean) -> Unit)? = null
    var nextAction: (() -> Unit)? = null
    /**
     * Holds the most recently opened picker so dismissDialog can close it; each opening replaces
     * the reference.
     */
    var dialog: DatePickerDialog? = null
    private var selectedDate: LocalDateTime? = null

    /**
     * Chosen unless the current language is "es"; 5 March 2001 shows as 03/05/2001 here and as
     * 05/03/2001 with the Spanish pattern.
     */
    private val displayPattern = "MM/dd/yyyy"
    private val spanishDisplayPattern = "dd/MM/yyyy"

    companion object {
        /**
         * onDataReady becomes validityCallback; if nextAction is null, text changes only run the
         * validity check.
         */
        fun newInstance(onDataReady: (Boolean) -> Unit, nextAction:(() -> Unit)?): ClientInfoFragment {
            val fragment = ClientInfoFragment()
            fragment.nextAction = nextAction
            fragment.validityCallback = onDataReady
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_assistor_flow_client, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initFields()
    }

    private fun initFields() {
        // Validity is reported before the picker opens, and the placeholder "Required" is turned
        // into an empty string so it is not used as the picker's starting date.
        getDob().setOnClickListener {
            notifyValidity()
            val currentDate: String = if (getDob().text.equals("Required")) {
                ""
            } else {
                getDob().text.toString()
            }
            dialog = UiHelper
                .showDatePicker(activity as AppCompatActivity, currentDate, this@ClientInfoFragment)
        }
        setupFields()
    }

    private fun setupFields() { //sets hints, clear buttons, listeners and character limits on the fields
        getMedicaidNumber().hint = "Required"
        getFirstName().hint = "Required"
        getLastName().hint = "Required"
        // The date field gets "Required" as real text, not as a hint, which is why the pickers and
        // isFormComplete compare its text with that word.
        getDob().text = "Required"

        //clear text fields
        getMedicaidNumber().setOnDrawableEndClickListener { getMedicaidNumber().setText("") }

        getFirstName().setOnDrawableEndClickListener { getFirstName().setText("") }

        getLastName().setOnDrawableEndClickListener { getLastName().setText("") }

        // Clearing the date leaves empty text rather than "Required"; isFormComplete still counts
        // it as missing through its blank check.
        requireView().findViewById<ImageView>(ResourceIds.idClientDOBClose).setOnClickListener {
            getDob().text = ""
            notifyValidity()
            getClearDobButton().visibility = View.INVISIBLE
        }

        // "AC" is handed to attachPrefixListeners; isFormComplete and submitClientInfo treat an
        // account field holding only "AC" as empty.
        UiHelper.attachPrefixListeners(
            getMedicaidNumber(),
            "AC",
            ClearButtonWatcher(getMedicaidNumber()) { nextAction?.invoke() ; notifyValidity()}
        )

        getMedicaidNumber().addTextChangedListener(ClearButtonWatcher(getMedicaidNumber()) { nextAction?.invoke() ; notifyValidity()})

        getFirstName().addTextChangedListener(ClearButtonWatcher(getFirstName()) { nextAction?.invoke() ; notifyValidity()})

        getLastName().addTextChangedListener(ClearButtonWatcher(getLastName()) { nextAction?.invoke() ; notifyValidity()})

        //set filters on edit texts
        getMedicaidNumber().filters = arrayOf<InputFilter>(
            UnsupportedCharacterFilter(),
            InputFilter.LengthFilter(12)
        )

        getFirstName().filters = arrayOf<InputFilter>(
            UnsupportedCharacterFilter(),
            InputFilter.LengthFilter(80)
        )

        getLastName().filters = arrayOf<InputFilter>(
            UnsupportedCharacterFilter(),
            InputFilter.LengthFilter(80)
        )

        // Next on the last name opens the date picker instead of moving focus; returning true
        // consumes that action, and any other action returns false for default handling.
        getLastName().setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == IME_ACTION_NEXT) {
                val currentDate: String = if (getDob().text.equals("Required")) {
                    ""
                } else {
                    getDob().text.toString()
                }
                getLastName().clearFocus()
                dialog = UiHelper.showDatePicker(
                    activity as AppCompatActivity,
                    currentDate,
                    this@ClientInfoFragment
                )
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    /**
     * Sets both focus flags on all four fields, so keyboard and touch focus work again after
     * disableFocus.
     */
    fun enableFocus() {
        getMedicaidNumber().isFocusable = true
        getMedicaidNumber().isFocusableInTouchMode = true
        getFirstName().isFocusable = true
        getFirstName().isFocusableInTouchMode = true
        getLastName().isFocusable = true
        getLastName().isFocusableInTouchMode = true
        getDob().isFocusable = true
        getDob().isFocusableInTouchMode = true
    }

    fun disableFocus() {
        getMedicaidNumber().isFocusable = false
        getFirstName().isFocusable = false
        getLastName().isFocusable = false
        getDob().isFocusable = false
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {

        // The picker's month is one lower than LocalDateTime expects, so a picker month of 2
        // becomes 3, March.
        val month = month + 1

        selectedDate = LocalDateTime.of(year, month, dayOfMonth, 0, 0)

        // mPrefs is force-unwrapped here and throws if it is null; only the exact code "es"
        // switches to the day-first pattern.
        val language = mPrefs!!.currentLanguage
        val formatter = DateTimeFormatter.ofPattern(if (language.contentEquals("es")) spanishDisplayPattern else displayPattern)


        // Uses view?, so no text is written when the view is gone, but selectedDate is still
        // updated.
        this.view?.findViewById<TextView>(ResourceIds.clientDOB)?.text = selectedDate?.format(formatter)

        getClearDobButton().visibility = View.VISIBLE

        notifyValidity()
    }

    /**
     * Tests only for missing values, not format. For example, account "AC", names filled and date
     * set gives false, because the account holds only the prefix.
     */
    private fun isFormComplete(): Boolean {
        return if (getMedicaidNumber().text.toString()
                .isBlank() || getMedicaidNumber().text.toString()
                .contentEquals("AC") || getFirstName().text.toString()
                .isBlank() || getLastName().text.toString()
                .isBlank() || getDob().text.toString()
                .isBlank() || getDob().text.toString()
                .equals("Required", ignoreCase = true)
        ) {
            false
        } else true
    }

    fun notifyValidity() {
        val isComplete = isFormComplete()

        validityCallback?.invoke(isComplete)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun dismissDialog() {
        dialog?.dismiss()
    }

    /**
     * Every field is checked even after an earlier one fails, so fields that pass are still saved.
     * For example, a blank account with valid names and date returns false, saves the names and
     * date, and shows one message.
     */
    fun submitClientInfo(): Boolean {
        val validator = FieldValidator

        var isValid = true

        var errorOutput = ""

        if (getMedicaidNumber().text.toString().isBlank() ||
            getMedicaidNumber().text.toString().contentEquals("AC")
        ) {
            // Each message starts with a newline; the length check below means at least one
            // message exists, and substring(1) removes the first newline.
            errorOutput += "\n" + getString(R.string.wrong_client_info_format)

            isValid = false

        } else if (!validator.isValidAccountNumber(getMedicaidNumber().text.toString())) {
            errorOutput += "\n" + getString(R.string.wrong_client_info_format)

            isValid = false

        } else mPrefs?.also { it.setClientAccountNumber(getMedicaidNumber().text.toString()) }

        // Name and date failures set isValid to false but add no message, so only account errors
        // reach the dialog.
        if (!validator.isValidName(getFirstName().text.toString())) {
            isValid = false

        } else mPrefs?.also { it.setClientFirstName(getFirstName().text.toString()) }

        if (!validator.isValidLastName(getLastName().text.toString())) {
            isValid = false

        } else mPrefs?.also { it.setClientLastName(getLastName().text.toString()) }

        // The date is checked and stored as the displayed text, in whichever pattern onDateSet
        // used, not as selectedDate.
        if (!validator.isValidDateOfBirth(getDob().text.toString())) {
            isValid = false

        } else mPrefs?.also { it.setClientDateOfBirth(getDob().text.toString()) }

        if (errorOutput.length > 1) {
            UiHelper.showMessageDialog(
                activity!!,
                errorOutput.substring(1, errorOutput.length)
            ) {}
        }

        return isValid
    }

    /**
     * Each getter looks the view up again on every call; requireView throws if the view has not
     * been created or has been destroyed.
     */
    private fun getMedicaidNumber(): NoMenuEditText = requireView().findViewById(ResourceIds.clientAccount)

    private fun getFirstName(): NoMenuEditText = requireView().findViewById(ResourceIds.clientFirstName)

    private fun getLastName(): NoMenuEditText = requireView().findViewById(ResourceIds.clientLastName)

    private fun getDob(): TextView = requireView().findViewById(ResourceIds.clientDOB)

    private fun getClearDobButton(): ImageView = requireView().findViewById(ResourceIds.idClientDOBClose)

}
