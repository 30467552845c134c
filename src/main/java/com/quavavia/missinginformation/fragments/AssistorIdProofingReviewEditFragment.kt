/*
 * Lets a user edit the assistor and account-holder details kept in the app preferences, then
 * checks them, stores them back and returns to the review screen. onViewCreated loads the stored
 * values into the lateinit properties and copies them into the views. It then adds hints, clear
 * actions, text watchers and input filters. Every edit calls onInputChanged, which enables Save
 * only while hasAllFieldsFilled holds. Save runs validateAll, which marks bad fields, writes all
 * values to mPrefs on success and lets the button swap in the review fragment. The birth date is
 * filled only through the date picker callback onDateSet, formatted by the current language.
 */
package com.quavavia.missinginformation.fragments

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.quavavia.missinginformation.common.ClearButtonWatcher
import com.quavavia.missinginformation.common.FieldValidator
import com.quavavia.missinginformation.common.InputValidationWatcher
import com.quavavia.missinginformation.common.AppPrefs
import com.quavavia.missinginformation.common.PhoneNumberWatcher
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.common.UnsupportedCharacterFilter
import com.quavavia.missinginformation.common.setOnDrawableEndClickListener
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.activities.OnboardUserActivity
import com.quavavia.missinginformation.ui.views.DatePicker
import com.quavavia.missinginformation.ui.views.DatePickerDialog
import com.quavavia.missinginformation.ui.views.NoMenuEditText
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import java.util.regex.Pattern

/**
 * Implements DatePickerListener so the picker opened from the birth date field reports the chosen
 * date through onDateSet.
 */
class AssistorIdProofingReviewEditFragment: BaseFragment(), DatePickerDialog.DatePickerListener {
    /**
     * Filled by loadFromPrefs and read by populateFields; being lateinit, reading any of these
     * before loadFromPrefs runs throws. validateAll saves from the views and does not update these
     * properties.
     */
    lateinit var clientAccountNumber : String
    lateinit var clientFirstName : String
    lateinit var clientLastName : String
    lateinit var clientDOB : String

    lateinit var assistorFirstName: String
    lateinit var assistorLastName: String
    lateinit var assistorAccountNumber: String
    lateinit var assistorEmail: String
    lateinit var agencyName: String
    lateinit var assistorPhone: String
    lateinit var assistorNotes: String
    /**
     * Birth date formats chosen in onDateSet: dd/MM/yyyy when the language is "es", MM/dd/yyyy for
     * any other language.
     */
    private val mmddyyyyPattern = "MM/dd/yyyy"
    private val ddmmyyyyPattern = "dd/MM/yyyy"
    /**
     * Last date picked in the dialog, at midnight; null until onDateSet first runs.
     */
    private var currentDate: LocalDateTime? = null


    /**
     * Checks only that every required field has content, not its format, which is left to
     * validateAll. Notes are not read, so an empty notes field never keeps Save disabled.
     */
    private fun hasAllFieldsFilled(): Boolean {
        val accountEt = requireView().findViewById<NoMenuEditText>(R.id.etAssistorAccount)
        val firstNameEt = requireView().findViewById<NoMenuEditText>(R.id.etAssistorFirstName)
        val lastNameEt = requireView().findViewById<NoMenuEditText>(R.id.etAssistorLastName)
        val emailEt = requireView().findViewById<NoMenuEditText>(R.id.etAssistorEmail)
        val phoneEt = requireView().findViewById<NoMenuEditText>(R.id.etAssistorPhone)
        val agencyEt = requireView().findViewById<NoMenuEditText>(R.id.etAgencyName)
        val clientAccountEt = requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderAccount)
        val clientFirstNameEt = requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderFirstName)
        val clientLastNameEt = requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderLastName)
        val clientDobTv = requireView().findViewById<TextView>(R.id.etAccountHolderDOB)


        val accountNumber = accountEt.text.toString()
        val firstName = firstNameEt.text.toString()
        val lastName = lastNameEt.text.toString()
        val email = emailEt.text.toString()
        val phoneNumber = phoneEt.text.toString()
        val agency = agencyEt.text.toString()
        // These locals shadow the class properties of the same names, so the check always reads
        // the views and never the loaded values.
        val clientAccountNumber =  clientAccountEt.text.toString()
        val clientFirstName =  clientFirstNameEt.text.toString()
        val clientLastName =  clientLastNameEt.text.toString()
        val clientDob =  clientDobTv.text.toString()


        // Both account fields get an "AC" prefix from attachPrefixListenersWithClear. An account
        // holding only "AC" therefore counts as not filled, the same as blank.
        return accountNumber.isNotBlank() && accountNumber != "AC" && firstName.isNotBlank() &&
                lastName.isNotBlank() && email.isNotBlank() && phoneNumber.isNotBlank() && agency.isNotBlank()
                && clientAccountNumber.isNotBlank() && clientAccountNumber != "AC" && clientFirstName.isNotBlank() && clientLastName.isNotBlank() &&
                clientDob.isNotBlank()
    }

    /**
     * Copies the loaded values into the views and moves each cursor to the end of its text. It
     * runs before setupFieldListeners, so these setText calls reach no watcher or filter, and a
     * loaded value longer than a later length limit stays whole.
     */
    private fun populateFields() {
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorAccount).apply {
            setText(assistorAccountNumber)
            setSelection(assistorAccountNumber.length)
        }
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorFirstName).apply {
            setText(assistorFirstName)
            setSelection(assistorFirstName.length)
        }
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorLastName).apply {
            setText(assistorLastName)
            setSelection(assistorLastName.length)
        }
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorEmail).apply {
            setText(assistorEmail)
            setSelection(assistorEmail.length)
        }
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorPhone).apply {
            setText(assistorPhone)
            setSelection(assistorPhone.length)
        }
        requireView().findViewById<NoMenuEditText>(R.id.etAgencyName).apply {
            setText(agencyName)
            setSelection(agencyName.length)
        }
        requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderAccount).apply {
            setText(clientAccountNumber)
            setSelection(clientAccountNumber.length)
        }
        requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderFirstName).apply {
            setText(clientFirstName)
            setSelection(clientFirstName.length)
        }
        requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderLastName).apply {
            setText(clientLastName)
            setSelection(clientLastName.length)
        }
        // The birth date is a TextView with no cursor; in the shown code it changes only through
        // onDateSet or its close icon.
        requireView().findViewById<TextView>(R.id.etAccountHolderDOB).apply {
            text = clientDOB
        }
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorNotes).apply {
            setText(assistorNotes)
            setSelection(assistorNotes.length)
        }
    }

    /**
     * Recomputed after each edit. For example, clearing the agency name disables Save, and
     * retyping it enables Save again once all other required fields hold text.
     */
    private fun onInputChanged() {
        val allFilled = hasAllFieldsFilled()
        val saveButton = requireView().findViewById<Button>(R.id.btnSave)
        saveButton.isEnabled = allFilled
    }

    /**
     * Copies stored values into the lateinit properties; mPrefs!! throws if mPrefs is null, so
     * prefs must be available before onViewCreated.
     */
    private fun loadFromPrefs() {
        //load assistor data
        mPrefs!!.let {
            assistorAccountNumber = it.assistorAccountNumber
            assistorFirstName = it.assistorFirstName
            assistorLastName = it.assistorLastName

            assistorEmail = it.assistorEmail
            assistorPhone = it.assistorPhone

           agencyName =   it.agencyName

            clientAccountNumber = it.clientAccountNumber
            clientFirstName = it.clientFirstName
            clientLastName = it.clientLastName
            clientDOB = it.clientDateOfBirth


            assistorNotes =it.assistorNotes
        }
    }

    /**
     * Tapping the date field opens the picker, preset to the field's current text; text equal to
     * "Required" is sent as an empty string instead. The picked date comes back through onDateSet,
     * not through this listener.
     */
    private fun setupDobPicker() {
        requireView().findViewById<TextView>(R.id.etAccountHolderDOB).setOnClickListener {
            val currentText = requireView().findViewById<TextView>(R.id.etAccountHolderDOB).text!!
            val dateString = if (currentText == "Required") "" else requireView().findViewById<TextView>(R.id.etAccountHolderDOB).text.toString()

            // The cast needs the host to be an AppCompatActivity; any other host type makes it
            // throw.
            onDialogResult(UiHelper.showDatePicker(activity as AppCompatActivity, dateString, this))
        }
    }
    /**
     * Spaces are removed, then the pattern allows an optional "(" or "-", a three-digit area code
     * starting 2 to 9, an optional ")" or "-", a three-digit exchange starting 2 to 9, an optional
     * "-" and four digits. Example: "(212) 555-1234" becomes "(212)555-1234" and matches. "(112)
     * 555-1234" fails because the area code starts with 1.
     */
    private fun isPhoneValid(): Boolean {
        val phonePattern = "^[(-]?[2-9]\\d{2}[)-]?[2-9]\\d{2}[-]?\\d{4}$"

        val pattern = Pattern.compile(phonePattern)
        val inputPhoneNo = requireView().findViewById<NoMenuEditText>(R.id.etAssistorPhone).text.toString().replace(" ","")
        val matcher = pattern.matcher(inputPhoneNo)

        return matcher.matches()

    }
    /**
     * Adds hints, end-icon clear actions, watchers that re-run onInputChanged, IME handling for
     * the last name, and input filters. It is called after populateFields, so only later edits
     * reach the watchers.
     */
    private fun setupFieldListeners() {
        // Each required field shows "Required" as a hint. Notes gets none, in line with
        // hasAllFieldsFilled, which ignores notes.
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorAccount).hint = "Required"
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorFirstName).hint = "Required"
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorLastName).hint = "Required"
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorEmail).hint = "Required"
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorPhone).hint = "Required"
        requireView().findViewById<NoMenuEditText>(R.id.etAgencyName).hint = "Required"
        requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderAccount).hint = "Required"
        requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderFirstName).hint = "Required"
        requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderLastName).hint = "Required"
        requireView().findViewById<TextView>(R.id.etAccountHolderDOB).hint = "Required"

        // Tapping a field's end drawable empties it. The emptying then passes through that field's
        // text watchers added below, which update the Save button.
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorAccount).setOnDrawableEndClickListener {
            requireView().findViewById<NoMenuEditText>(R.id.etAssistorAccount).setText("")
        }
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorFirstName).setOnDrawableEndClickListener {
            requireView().findViewById<NoMenuEditText>(R.id.etAssistorFirstName).setText("")
        }
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorLastName).setOnDrawableEndClickListener {
            requireView().findViewById<NoMenuEditText>(R.id.etAssistorLastName).setText("")
        }
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorEmail).setOnDrawableEndClickListener {
            requireView().findViewById<NoMenuEditText>(R.id.etAssistorEmail).setText("")
        }
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorPhone).setOnDrawableEndClickListener {
            requireView().findViewById<NoMenuEditText>(R.id.etAssistorPhone).setText("")
        }
        requireView().findViewById<NoMenuEditText>(R.id.etAgencyName).setOnDrawableEndClickListener {
            requireView().findViewById<NoMenuEditText>(R.id.etAgencyName).setText("")
        }

        requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderAccount).setOnDrawableEndClickListener {
            requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderAccount).setText("")
        }

        requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderFirstName).setOnDrawableEndClickListener {
            requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderFirstName).setText("")
        }

        requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderLastName).setOnDrawableEndClickListener {
            requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderLastName).setText("")
        }

        // The birth date uses a separate close icon. Setting its text to empty reaches no watcher,
        // so onInputChanged is called directly. The icon then hides until onDateSet shows it
        // again.
        requireView().findViewById<ImageView>(R.id.idReviewEditDOBClose).setOnClickListener {
            requireView().findViewById<TextView>(R.id.etAccountHolderDOB).text = ""
            onInputChanged()
            requireView().findViewById<ImageView>(R.id.idReviewEditDOBClose).visibility = View.INVISIBLE
        }


        // Passes its own ClearButtonWatcher, which calls onInputChanged, alongside the
        // ClearButtonWatcher added to the same field just below.
        UiHelper.attachPrefixListenersWithClear(
            editText = requireView().findViewById(R.id.etAssistorAccount),
            prefix = "AC",
            inputChangedTextWatcher = ClearButtonWatcher(requireView().findViewById(R.id.etAssistorAccount)) {
                onInputChanged()
            },
            strict = false
        )
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorAccount).addTextChangedListener( ClearButtonWatcher(requireView().findViewById(R.id.etAssistorAccount)) {
            onInputChanged()
        })
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorFirstName).addTextChangedListener(ClearButtonWatcher(requireView().findViewById(R.id.etAssistorFirstName)) {
            onInputChanged()
        })
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorLastName).addTextChangedListener( ClearButtonWatcher(requireView().findViewById(R.id.etAssistorLastName)) {
            onInputChanged()
        })
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorEmail).addTextChangedListener( ClearButtonWatcher(requireView().findViewById(R.id.etAssistorEmail)) {
            onInputChanged()
        })
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorPhone).addTextChangedListener( ClearButtonWatcher(requireView().findViewById(R.id.etAssistorPhone)) {
            onInputChanged()
        })
        // Added after this field's ClearButtonWatcher, so on each edit it runs after that watcher.
        // validateAll later requires the phone text to be exactly 14 characters long.
        var numberWatcher = PhoneNumberWatcher(requireView().findViewById(R.id.etAssistorPhone))
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorPhone).addTextChangedListener(numberWatcher)

       requireView().findViewById<NoMenuEditText>(R.id.etAgencyName).addTextChangedListener( ClearButtonWatcher(requireView().findViewById(R.id.etAgencyName)) {
            onInputChanged()
        }
        )
        requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderAccount).addTextChangedListener( ClearButtonWatcher(requireView().findViewById(R.id.etAccountHolderAccount)) {
            onInputChanged()
        })

        // Same helper and prefix as the assistor account field, given a watcher bound to the
        // account-holder field.
        UiHelper.attachPrefixListenersWithClear(
            editText = requireView().findViewById(R.id.etAccountHolderAccount),
            prefix = "AC",
            inputChangedTextWatcher = ClearButtonWatcher(requireView().findViewById(R.id.etAccountHolderAccount)) {
                onInputChanged()
            },
            strict = false
        )


        requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderFirstName).addTextChangedListener( ClearButtonWatcher(requireView().findViewById(R.id.etAccountHolderFirstName)) {
            onInputChanged()
        })
        requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderLastName).addTextChangedListener( ClearButtonWatcher(requireView().findViewById(R.id.etAccountHolderLastName)) {
            onInputChanged()
        })

        // Pressing Next on the account holder's last name clears its focus and opens the date
        // picker, because the birth date field takes no typing. Returning true consumes the
        // action; any other action returns false so default handling applies.
        requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderLastName).setOnEditorActionListener { tv, actionId, event ->
            if(actionId== EditorInfo.IME_ACTION_NEXT){
                val currentText = requireView().findViewById<TextView>(R.id.etAccountHolderDOB).text
                val dateString = if (currentText == "Required") "" else requireView().findViewById<TextView>(R.id.etAccountHolderDOB).text.toString()
                requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderLastName).clearFocus()
                onDialogResult(UiHelper.showDatePicker(activity as AppCompatActivity, dateString, this))
                true
            } else {
                false
            }
        }

        // Edits to notes re-run onInputChanged even though notes don't count toward
        // hasAllFieldsFilled.
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorNotes).addTextChangedListener( InputValidationWatcher {
            onInputChanged()
        })

        //filters check
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorAccount).filters =
            arrayOf(UnsupportedCharacterFilter(),
                InputFilter.LengthFilter(12))
        // Assigning filters replaces each view's whole filter array. Limits: account numbers 12,
        // names 80, phone 14, agency 100, notes 200. Email gets only UnsupportedCharacterFilter,
        // so its length is not capped here.
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorFirstName).filters =
            arrayOf(UnsupportedCharacterFilter(),
                InputFilter.LengthFilter(80))
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorLastName).filters =
            arrayOf(UnsupportedCharacterFilter(),
                InputFilter.LengthFilter(80))
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorEmail).filters =
            arrayOf(UnsupportedCharacterFilter())
        requireView().findViewById<NoMenuEditText>(R.id.etAssistorPhone).filters =
            arrayOf(UnsupportedCharacterFilter(),
                 InputFilter.LengthFilter(14))
        requireView().findViewById<NoMenuEditText>(R.id.etAgencyName).filters =
            arrayOf(UnsupportedCharacterFilter(),
                InputFilter.LengthFilter(100))


        requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderAccount).filters =
            arrayOf(UnsupportedCharacterFilter(),
                InputFilter.LengthFilter(12))
        requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderFirstName).filters =
            arrayOf(UnsupportedCharacterFilter(),
                InputFilter.LengthFilter(80))
        requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderLastName).filters =
            arrayOf(UnsupportedCharacterFilter(),
                InputFilter.LengthFilter(80))
        // The birth date TextView also gets filters. Its text is set only by onDateSet and the
        // close icon, so those assignments pass through these filters.
        requireView().findViewById<TextView>(R.id.etAccountHolderDOB).filters =
            arrayOf(UnsupportedCharacterFilter(),
                InputFilter.LengthFilter(100))


        requireView().findViewById<NoMenuEditText>(R.id.etAssistorNotes).filters =
            arrayOf(UnsupportedCharacterFilter(),
                InputFilter.LengthFilter(200))
    }

    /**
     * Save leaves the screen only when validateAll returns true. Since validateAll writes mPrefs
     * first, the values are stored before the review fragment replaces this one.
     */
    private fun setupButtons() {
        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener {
            if(validateAll()) {
                // If mActivity is null, the transaction is null and every later step is skipped
                // through ?., so the tap does nothing.
                val transaction = mActivity?.supportFragmentManager?.beginTransaction()
                transaction?.replace(
                    R.id.rootContainer,
                    AssistorIdProofingReviewFragment.newInstance(),
                    AssistorIdProofingReviewFragment.getTag()
                )
                // A back-stack entry is added only when this fragment sits inside a parent
                // fragment; otherwise the replace leaves no entry to return to.
                if (parentFragment != null) {
                    transaction?.addToBackStack(AssistorIdProofingReviewFragment.getTag())
                }
                transaction?.commit()
            }
        }

        // Cancel goes back to the review screen the same way but skips validateAll, so nothing is
        // written to mPrefs and edits are dropped.
        requireView().findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            val transaction = mActivity?.supportFragmentManager?.beginTransaction()
            transaction?.replace(
                R.id.rootContainer,
                AssistorIdProofingReviewFragment.newInstance(),
                AssistorIdProofingReviewFragment.getTag()
            )
            if (parentFragment != null) {
                transaction?.addToBackStack(AssistorIdProofingReviewFragment.getTag())
            }
            transaction?.commit()
        }
    }


    /**
     * Sets the title and hides both the back arrow and the top cancel view; the cancel view still
     * gets a click listener.
     */
    private fun setupActionBar() {
        requireView().findViewById<TextView>(R.id.actionBarTitle).apply {
            text = getString(R.string.id_proofing_review)
        }

        requireView().findViewById<ImageView>(R.id.backButton).visibility = View.INVISIBLE

        requireView().findViewById<TextView>(R.id.cancelButton).apply {
            visibility = View.INVISIBLE

            setOnClickListener {
                // The first callback marks the assistor flow as cancelled and sets the mode to
                // AcceptedTerms. It then starts OnboardUserActivity with FLAG_ACTIVITY_CLEAR_TOP,
                // which closes activities above an existing instance of it in the task, and
                // finishes this activity. The second callback is empty.
                UiHelper.showMessageDialog(activity as AppCompatActivity, R.string.cancel_submission_warning_message, {
                    mPrefs?.setCancelFromAssistorFlow(true)
                    mPrefs?.setCurrentMode(AppPrefs.AppMode.AcceptedTerms)

                    val intent = Intent(activity as AppCompatActivity, OnboardUserActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    startActivity(intent)
                    (activity as AppCompatActivity).finish()
                }, {}, null, true, null, R.string.leave, R.string.stay)

            }

        }
    }

    /**
     * Order matters. Values must be loaded before populateFields reads the lateinit properties.
     * Fields are filled before listeners and filters attach, so filling them fires no watcher.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupActionBar()
        loadFromPrefs()
        populateFields()
        setupFieldListeners()
        setupButtons()
        setupDobPicker()
    }


    /**
     * @return true if this submission is valid. Show any error to the user and return false if the submission is invalid.
     */
    fun validateAll() : Boolean {
        // Each check is called before the && hasAllValid part, so every check runs and marks its
        // field even after an earlier one failed. Writing hasAllValid && check() would skip later
        // checks.
        var hasAllValid = true

        // This local shadows the class property; whatever is saved comes from the views as they
        // are now.
        val assistorAccountNumber = requireView().findViewById<NoMenuEditText>(R.id.etAssistorAccount).text.toString()
            fun validateAssistorAccountNumber(): Boolean {
                // A blank or prefix-only account number passes here; the Save button enforces
                // presence through hasAllFieldsFilled. A failing value turns the underline to the
                // error colour, shows this field's error and the shared errorInfoLabel, and
                // scrolls the form to the top.
                return if(assistorAccountNumber.isNotBlank() && assistorAccountNumber != "AC" && !FieldValidator.isValidAccountNumber(assistorAccountNumber)) {
                    requireView().findViewById<View>(R.id.edit_account_number_line)
                        .setBackgroundColor(
                            ContextCompat.getColor(
                                context!!,
                                R.color.error
                            )
                        )
                    requireView().findViewById<TextView>(R.id.tvAssistorAccountError).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.errorInfoLabel).visibility = View.VISIBLE
                    requireView().findViewById<NestedScrollView>(R.id.scrollView).scrollTo(0,0)
                    false
                } else {
                    // A passing value restores the blue_heading underline and hides this field's
                    // error; errorInfoLabel is left as it is.
                    requireView().findViewById<View>(R.id.edit_account_number_line)
                        .setBackgroundColor(
                            ContextCompat.getColor(
                                context!!,
                                R.color.blue_heading
                            )
                        )
                    requireView().findViewById<TextView>(R.id.tvAssistorAccountError).visibility = View.GONE
                    true
                }
            }
        hasAllValid = validateAssistorAccountNumber() && hasAllValid

        val assistorFirstName = requireView().findViewById<NoMenuEditText>(R.id.etAssistorFirstName).text.toString()

        // The first-name, last-name, agency and birth-date checks only return the FieldValidator
        // result and change no view.
        fun validateAssistorFirstName(): Boolean {
            return if(!FieldValidator.isValidName(assistorFirstName)) {
                false
            } else {
                true
            }
        }
        hasAllValid = validateAssistorFirstName() && hasAllValid

        val assistorLastName = requireView().findViewById<NoMenuEditText>(R.id.etAssistorLastName).text.toString()

        fun validateAssistorLastName(): Boolean {
            return if(!FieldValidator.isValidLastName(assistorLastName)) {
                false
            } else {
                true
            }
        }

        hasAllValid = validateAssistorLastName() && hasAllValid

        val assistorEmail = requireView().findViewById<NoMenuEditText>(R.id.etAssistorEmail).text.toString()
        fun validateAssistorEmail(): Boolean {
            return if(!FieldValidator.isValidEmail(assistorEmail)) {
                requireView().findViewById<View>(R.id.edit_email_line)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.error
                        )
                    )
                requireView().findViewById<TextView>(R.id.tvAssistorEmailError).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.errorInfoLabel).visibility = View.VISIBLE
                requireView().findViewById<NestedScrollView>(R.id.scrollView).scrollTo(0,0)
                false
            } else {
                requireView().findViewById<View>(R.id.edit_email_line)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.blue_heading
                        )
                    )
                requireView().findViewById<TextView>(R.id.tvAssistorEmailError).visibility = View.GONE
                true
            }
        }
        hasAllValid = validateAssistorEmail() && hasAllValid

        // The phone must match isPhoneValid and be exactly 14 characters, spaces counted. Example:
        // "(212) 555-1234" is 14 long and matches. "212-555-1234" matches the pattern but is 12
        // long, so it fails and the phone error shows.
        fun validateAssistorPhone(): Boolean {
            return if(isPhoneValid() && requireView().findViewById<NoMenuEditText>(R.id.etAssistorPhone).length() == 14) {
                requireView().findViewById<View>(R.id.edit_phone_line)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.blue_heading
                        )
                    )
                requireView().findViewById<TextView>(R.id.tvAssistorPhoneError).visibility = View.GONE
                true
            } else {
                requireView().findViewById<View>(R.id.edit_phone_line)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.error
                        )
                    )
                requireView().findViewById<TextView>(R.id.tvAssistorPhoneError).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.errorInfoLabel).visibility = View.VISIBLE
                requireView().findViewById<NestedScrollView>(R.id.scrollView).scrollTo(0,0)
                false
            }
        }
        hasAllValid = validateAssistorPhone() && hasAllValid

        val assistorAgency = requireView().findViewById<NoMenuEditText>(R.id.etAgencyName).text.toString()
        fun validateAssistorAgency(): Boolean {
            // Agency uses the same isValidName rule as the first names.
            return if(!FieldValidator.isValidName(assistorAgency)) {
                false
            } else {
                true
            }
        }
        hasAllValid = validateAssistorAgency() && hasAllValid


        val clientAccountNumber = requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderAccount).text.toString()
        fun validateClientAccountNumber(): Boolean {
            // Same rule as the assistor account: blank or "AC" passes here, and a failure marks
            // the client underline and the customer account error.
            return if (clientAccountNumber.isNotBlank() && clientAccountNumber != "AC" && !FieldValidator.isValidAccountNumber(clientAccountNumber)) {
                requireView().findViewById<View>(R.id.client_account_number_line)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.error
                        )
                    )
                requireView().findViewById<TextView>(R.id.tvCustomerAccountNumberError).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.errorInfoLabel).visibility = View.VISIBLE
                requireView().findViewById<NestedScrollView>(R.id.scrollView).scrollTo(0,0)
                false
            } else {
                requireView().findViewById<View>(R.id.client_account_number_line)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.blue_heading
                        )
                    )
                requireView().findViewById<TextView>(R.id.tvCustomerAccountNumberError).visibility = View.GONE
                true
            }
        }
        hasAllValid = validateClientAccountNumber() && hasAllValid

        val clientFirstName = requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderFirstName).text.toString()
        fun validateClientFirstName(): Boolean {
            return if(!FieldValidator.isValidName(clientFirstName)) {
                false
            } else {
                true
            }
        }
        hasAllValid = validateClientFirstName() && hasAllValid


        val clientLastName = requireView().findViewById<NoMenuEditText>(R.id.etAccountHolderLastName).text.toString()
        fun validateClientLastName(): Boolean {
            return if(!FieldValidator.isValidLastName(clientLastName)) {
                false
            } else {
                true
            }
        }
        hasAllValid = validateClientLastName() && hasAllValid

        // The birth date is checked as displayed, so its text is MM/dd/yyyy or dd/MM/yyyy
        // depending on the language in effect when it was picked.
        val clientDob = requireView().findViewById<TextView>(R.id.etAccountHolderDOB).text.toString()
        fun validateClientDob(): Boolean {
            return if(!FieldValidator.isValidDateOfBirth(clientDob)) {
                false
            } else {
                true
            }
        }
        hasAllValid = validateClientDob() && hasAllValid


        // The form is written to mPrefs only when it is fully valid; on any failure nothing is
        // stored and the earlier values remain.
        if(hasAllValid) {

            mPrefs?.let {

                it.assistorAccountNumber = assistorAccountNumber
                it.assistorFirstName = assistorFirstName
                it.assistorLastName = assistorLastName
                it.assistorEmail = assistorEmail
                // Phone and notes are read from the views at this point, and the phone is stored
                // exactly as displayed.
                it.assistorPhone = requireView().findViewById<NoMenuEditText>(R.id.etAssistorPhone).text.toString()
                it.agencyName = assistorAgency

                it.clientAccountNumber = clientAccountNumber
                it.clientFirstName = clientFirstName
                it.clientLastName = clientLastName
               it.clientDateOfBirth = clientDob

                it.assistorNotes = requireView().findViewById<NoMenuEditText>(R.id.etAssistorNotes).text.toString()



            }
        }

        // Returns true even when mPrefs is null; in that case Save navigates away without storing
        // anything.
        return hasAllValid



    }

    /**
     * Receives the dialog returned by UiHelper.showDatePicker from both places that open the
     * picker.
     */
    fun onDialogResult(dialog: DatePickerDialog) {


    }

    /**
     * LocalDateTime.of takes months 1 to 12, so the incoming month is raised by one. Example: year
     * 1990, month 0, day 5 gives 1990-01-05, shown as 01/05/1990, or as 05/01/1990 when the
     * language is "es". mPrefs!! throws if prefs are missing. Showing the close icon and calling
     * onInputChanged lets Save enable once the date fills the last empty field.
     */
    override fun onDateSet(dialog: DatePicker?, year: Int, month: Int, day: Int) {
        currentDate = LocalDateTime.of(year, month + 1, day, 0,0)
        val format = when (mPrefs!!.currentLanguage) {
            "es" -> ddmmyyyyPattern
            else -> mmddyyyyPattern
        }

        val formatter = DateTimeFormatter.ofPattern(format)
        requireView().findViewById<TextView>(R.id.etAccountHolderDOB)?.text = currentDate?.format(formatter)
        requireView().findViewById<ImageView>(R.id.idReviewEditDOBClose).visibility = View.VISIBLE
        onInputChanged()

    }

    /**
     * Inflates with attachToRoot false because the fragment manager adds the returned view to the
     * container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_assistor_id_proofing_review_edit, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * newInstance builds a fragment with no arguments; all of its state comes from mPrefs in
     * onViewCreated.
     */
    companion object {
        private val TAG = "AssistorIDProofingReviewFragment"
        fun getTag(): String = TAG
        fun newInstance() = AssistorIdProofingReviewEditFragment()
    }
}
