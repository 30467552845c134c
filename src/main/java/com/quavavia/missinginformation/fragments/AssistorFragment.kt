/*
 * A fragment that collects an assistor's account number, first and last name, email, phone and
 * agency name, and reports on them to its host. When the view is created, setupFields gives each
 * field a hint, clears it when its end drawable is tapped, limits its input, and adds a watcher.
 * On each edit the watcher calls onFieldChanged and then notifyValidity, which passes the result
 * of isAssistorComplete to onValidityChanged. validateAndSave checks each field's format, writes
 * the valid ones to the session and lists the failures in a dialog. Every method that reads fields
 * uses view!!, so it may only run while the view exists.
 */
package com.quavavia.missinginformation.fragments

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.quavavia.missinginformation.ResourceIds
import com.quavavia.missinginformation.common.ClearButtonWatcher
import com.quavavia.missinginformation.common.FieldValidator
import com.quavavia.missinginformation.common.PhoneNumberWatcher
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.common.UnsupportedCharacterFilter
import com.quavavia.missinginformation.common.setOnDrawableEndClickListener
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.views.NoMenuEditText
import java.util.regex.Pattern

class AssistorFragment : BaseFragment() {
    /**
     * Called by notifyValidity with true only when every field is filled in and the account holds
     * more than the bare "AC".
     */
    var onValidityChanged: ((isDataReady: Boolean) -> Unit)? = null
    /**
     * Called on every edit to any field, just before the validity callback.
     */
    var onFieldChanged: (()->Unit)? = null
    companion object {
        /**
         * @return A new instance of fragment AssistorFragment.
         */
        fun create(onDataReady: (isDataReady: Boolean) -> Unit, onFieldChanged: (()->Unit)?) : AssistorFragment{
            val fragment = AssistorFragment()
            fragment.apply {
                this.onFieldChanged = onFieldChanged
                this.onValidityChanged = onDataReady
            }
            return fragment
        }
    }


    /**
     * Only checks that the fields are filled in, not their format; formats are checked in
     * validateAndSave. The account is checked first, so a blank or "AC" account returns false
     * without reading the other fields.
     */
    private fun isAssistorComplete() : Boolean {
        val accountNumberField = view!!.findViewById<NoMenuEditText>(ResourceIds.assistorAccountId)
        if (accountNumberField.text.toString().isBlank())
            return false
        // "AC" alone is only the account prefix
        if (accountNumberField!!.text.toString() == "AC")
            return false
        val firstName = view!!.findViewById<NoMenuEditText>(ResourceIds.assistorFirstNameId)
        val lastName = view!!.findViewById<NoMenuEditText>(ResourceIds.assistorLastNameId)
        val email = view!!.findViewById<NoMenuEditText>(ResourceIds.assistorEmailId)
        val phone = view!!.findViewById<NoMenuEditText>(ResourceIds.assistorPhoneId)
        val agency = view!!.findViewById<NoMenuEditText>(ResourceIds.assistorAgencyNameId)
        return firstName!!.text.toString().isNotBlank() && lastName!!.text.toString().isNotBlank() &&
                email!!.text.toString().isNotBlank() && phone!!.text.toString().isNotBlank() && agency!!.text.toString().isNotBlank()
    }

    /**
     * Spaces are removed before matching, so "(212) 555-1234" is tested as "(212)555-1234". The
     * area code and the exchange must each start with 2–9, and the pattern allows an optional "("
     * or "-" before the area code, ")" or "-" after it, and "-" before the last four digits.
     */
    private fun isPhoneValid(): Boolean {
        val regex = Pattern.compile("^[(-]?[2-9]\\d{2}[)-]?[2-9]\\d{2}[-]?\\d{4}$")
        val phone = view!!.findViewById<NoMenuEditText>(ResourceIds.assistorPhoneId)
        return regex.matcher(phone!!.text.toString().replace(" ", "")).matches()
    }


    private fun setupFields() {
        // Each apply block gives the field a "Required" hint and keeps the view for the listener
        // and filter setup below.
        val account = view!!.findViewById<NoMenuEditText>(ResourceIds.assistorAccountId).apply {
            hint = "Required"
        }
        val firstName = view!!.findViewById<NoMenuEditText>(ResourceIds.assistorFirstNameId).apply {
            hint = "Required"
        }
        // Only the last-name field is made focusable here; the other fields keep their layout
        // settings.
        val lastName = view!!.findViewById<NoMenuEditText>(ResourceIds.assistorLastNameId).apply {
            hint = "Required"
            showSoftInputOnFocus = true
            isFocusable = true
            isFocusableInTouchMode = true
        }
        val email = view!!.findViewById<NoMenuEditText>(ResourceIds.assistorEmailId).apply {
            hint = "Required"
        }
        val phone =
            view!!.findViewById<NoMenuEditText>(ResourceIds.assistorPhoneId).apply {
                hint = "Required"
            }
        val agency =
            view!!.findViewById<NoMenuEditText>(ResourceIds.assistorAgencyNameId).apply {
                hint = "Required"
            }

        // Tapping a field's end drawable empties it, and that edit goes through the watchers below
        // like any other.
        account.setOnDrawableEndClickListener {
            account.setText("")
        }
        firstName.setOnDrawableEndClickListener {
            firstName.setText("")
        }
        lastName.setOnDrawableEndClickListener {
            lastName.setText("")
        }
        email.setOnDrawableEndClickListener {
            email.setText("")
        }
        phone.setOnDrawableEndClickListener {
            phone.setText("")
        }
        agency.setOnDrawableEndClickListener {
            agency.setText("")
        }

        // The account field gets the "AC" prefix setup and also its own watcher below; both run
        // the same field-changed and validity callbacks.
        UiHelper.attachPrefixListeners(account, "AC",ClearButtonWatcher(account) {
            onFieldChanged?.invoke(); notifyValidity() })
        account.addTextChangedListener(
            ClearButtonWatcher(account) {
                onFieldChanged?.invoke(); notifyValidity()
            })
        firstName.addTextChangedListener(
            ClearButtonWatcher(firstName) {
                onFieldChanged?.invoke(); notifyValidity()
            })
        lastName.addTextChangedListener(
            ClearButtonWatcher(lastName) {
                onFieldChanged?.invoke(); notifyValidity()
            })
        email.addTextChangedListener(
            ClearButtonWatcher(email) {
                onFieldChanged?.invoke(); notifyValidity()
            })
        phone.addTextChangedListener(
            ClearButtonWatcher(phone) {
                onFieldChanged?.invoke(); notifyValidity()
            })
        // The phone field has two watchers: one for the callbacks and one built from the phone
        // field itself.
        phone.addTextChangedListener(
            PhoneNumberWatcher(
                phone
            )
        )
        agency.addTextChangedListener(
            ClearButtonWatcher(
                agency
            ) { onFieldChanged?.invoke(); notifyValidity() })

        // Setting filters replaces any filters from the layout. The length caps are 12 for the
        // account, 80 for each name, 14 for the phone and 100 for the agency; email has no length
        // cap.
        account.filters = arrayOf(UnsupportedCharacterFilter(), InputFilter.LengthFilter(12))
        firstName.filters = arrayOf(UnsupportedCharacterFilter(), InputFilter.LengthFilter(80))
        lastName.filters = arrayOf(UnsupportedCharacterFilter(), InputFilter.LengthFilter(80))
        email.filters = arrayOf(UnsupportedCharacterFilter())
        phone.filters = arrayOf(UnsupportedCharacterFilter(), InputFilter.LengthFilter(14))
        agency.filters = arrayOf(UnsupportedCharacterFilter(), InputFilter.LengthFilter(100))
    }

    /**
     * Fields can only be looked up once the view exists, so setup runs here and not in
     * onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupFields()
    }

    /**
     * Can be called by the host to refresh the callback without waiting for an edit.
     */
    fun notifyValidity() {
        val isReady: Boolean = isAssistorComplete()
        onValidityChanged?.invoke(isReady)
    }

    /**
     * On Android, clearing focusable also clears focusable-in-touch-mode, so one setter per field
     * is enough to stop editing.
     */
    fun disableFields() {
        view!!.findViewById<NoMenuEditText>(ResourceIds.assistorAccountId)!!.isFocusable = false
        view!!.findViewById<NoMenuEditText>(ResourceIds.assistorFirstNameId)!!.isFocusable = false
        view!!.findViewById<NoMenuEditText>(ResourceIds.assistorLastNameId)!!.isFocusable = false
        view!!.findViewById<NoMenuEditText>(ResourceIds.assistorEmailId)!!.isFocusable = false
        view!!.findViewById<NoMenuEditText>(ResourceIds.assistorPhoneId)!!.isFocusable = false
        view!!.findViewById<NoMenuEditText>(ResourceIds.assistorAgencyNameId)!!.isFocusable = false
    }

    /**
     * Both flags must be set back, because disableFields also cleared the touch-mode flag.
     */
    fun enableFields() {
        view!!.findViewById<NoMenuEditText>(ResourceIds.assistorAccountId).apply {
            isFocusable = true
            isFocusableInTouchMode = true
        }

        view!!.findViewById<NoMenuEditText>(ResourceIds.assistorFirstNameId).apply {
            isFocusable = true
            isFocusableInTouchMode = true
        }

        view!!.findViewById<NoMenuEditText>(ResourceIds.assistorLastNameId).apply {
            isFocusable = true
            isFocusableInTouchMode = true
        }

        view!!.findViewById<NoMenuEditText>(ResourceIds.assistorEmailId).apply {
            isFocusable = true
            isFocusableInTouchMode = true
        }

        view!!.findViewById<NoMenuEditText>(ResourceIds.assistorPhoneId).apply {
            isFocusable = true
            isFocusableInTouchMode = true
        }

        view!!.findViewById<NoMenuEditText>(ResourceIds.assistorAgencyNameId).apply {
            isFocusable = true
            isFocusableInTouchMode = true
        }
    }

    /**
     * Checks every field in turn without stopping at the first failure, so the dialog lists all
     * problems, each on its own line. Fields that pass are saved to the session even when others
     * fail, and nothing is saved if session is null. Returns true only when all six fields pass.
     */
    fun validateAndSave(): Boolean {
        var success = true
        var errors = ""
        val account: String = view!!.findViewById<NoMenuEditText>(ResourceIds.assistorAccountId).text.toString()
        // A blank account or the bare "AC" prefix skips the format check and is saved as it
        // stands, so the account is the only field that may be left empty.
        if(account.isNotBlank() && account != "AC" && !FieldValidator.isValidAccountNumber(account)) {
            errors += "\n" + getString(R.string.wrong_assistor_info_format)
            success = false
        }
        else session?.setAssistorAccountNumber(account)
        val firstName =
            view!!.findViewById<NoMenuEditText>(ResourceIds.assistorFirstNameId).text.toString()
        if (!FieldValidator.isValidName(firstName)) {
            errors += "\n" + getString(R.string.wrong_first_name_format)
            success = false
        } else session?.setAssistorFirstName(firstName)
        val lastName =
            view!!.findViewById<NoMenuEditText>(ResourceIds.assistorLastNameId).text.toString()
        if (!FieldValidator.isValidLastName(lastName)) {
            errors += "\n" + getString(R.string.wrong_last_name_format)
            success = false
        } else session?.setAssistorLastName(lastName)
        val email =
            view!!.findViewById<NoMenuEditText>(ResourceIds.assistorEmailId).text.toString()
        if (!FieldValidator.isValidEmail(email)) {
            errors += "\n" + getString(R.string.wrong_email_format)
            success = false
        } else session?.setAssistorEmail(email)
        val phone =
            view!!.findViewById<NoMenuEditText>(ResourceIds.assistorPhoneId)
        // The pattern and the length must both pass: "2125551234" matches the pattern but has 10
        // characters, while "(212) 555-1234" has exactly 14.
        val isPhoneValid = isPhoneValid()
        if (!isPhoneValid || phone.length() != 14) {
            errors += "\n" + getString(R.string.phone_number_invalid_message)
            success = false
        } else session?.setAssistorPhone(phone.text.toString())
        val agency =
            view!!.findViewById<NoMenuEditText>(ResourceIds.assistorAgencyNameId).text.toString()
        // The agency name goes through the same check as a first name.
        if (!FieldValidator.isValidName(agency)) {
            errors += "\n" + getString(R.string.wrong_agency_name_format)
            success = false
        } else session?.setAgencyName(agency)
        // The dialog appears only on failure and needs an attached activity.
        if (!success) UiHelper.showMessageDialog(activity!!, errors, {})
        return success
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(
            R.layout.fragment_assistor_flow_assistor, container, false)
        return root
    }

    /**
     * No teardown of its own beyond the base class's; the listeners live on the views and are
     * discarded with them.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
