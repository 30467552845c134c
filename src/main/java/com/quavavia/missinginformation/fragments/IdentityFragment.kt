/*
 * Collects a person's identifiers on a login page (date of birth, account id, SSN, HIX id and CIN)
 * and tells the host, through onDataReady, whether exactly two of them are filled. Every date pick
 * and clear runs validateAndNotify, as do the text watchers' shared handler. validateAndNotify
 * counts the filled fields, disables the empty ones once the count is met and fires the callback.
 * Field text is written to LoginStateStore when the view is destroyed and read back after it is
 * rebuilt. The host calls validateFormats to check each filled field's pattern and submitRequest
 * to copy the values onto the user held by RequestHolder.
 */
package com.quavavia.missinginformation.fragments

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.quavavia.missinginformation.common.ClearButtonWatcher
import com.quavavia.missinginformation.common.FieldValidator
import com.quavavia.missinginformation.common.LoginStateStore
import com.quavavia.missinginformation.common.RequestHolder
import com.quavavia.missinginformation.common.SsnMaskTransformation
import com.quavavia.missinginformation.common.SsnTextWatcher
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.common.UnsupportedCharacterFilter
import com.quavavia.missinginformation.common.hideKeyboard
import com.quavavia.missinginformation.common.setOnDrawableEndClickListener
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.views.DatePicker
import com.quavavia.missinginformation.ui.views.DatePickerDialog
import com.quavavia.missinginformation.ui.views.NoMenuEditText
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import java.text.SimpleDateFormat
import java.util.Locale

/** LoginFragment's name for this page (step 2 of the login). */
typealias LoginStep2Fragment = IdentityFragment

/**
 * Hosts the identifier form and gets the chosen date back as the DatePickerDialog listener; the
 * companion invoke builds it with both callbacks set.
 */
class IdentityFragment : BaseFragment(), DatePickerDialog.DatePickerListener {

    // ---------- Callbacks ----------
    var onDataReady: ((Boolean) -> Unit)? = null
    /**
     * Run when the date-of-birth field gains focus, before the soft keyboard is hidden.
     */
    var focusCallback: (() -> Unit)? = null

    // ---------- Date picker dialog ----------
    var dialog: DatePickerDialog? = null
    /**
     * Set from the picker in onDateSet and reset to null whenever the date is cleared.
     */
    private var selectedDate: LocalDateTime? = null
    // The focus listener bindFocusListener adds, removed again in onDestroyView
    private var focusListener: ViewTreeObserver.OnGlobalFocusChangeListener? = null

    // ---------- TextWatchers for prefix fields ----------
    private lateinit var accountIdTextWatcher: ClearButtonWatcher
    /**
     * Assigned in attachTextWatchers and handed to attachPrefixListeners in setupInputFilters, so
     * attachTextWatchers must run first or the lateinit read throws.
     */
    private lateinit var hixIdTextWatcher: ClearButtonWatcher

    // ---------- Date format constants ----------
    private val usDateFormat = "MM/dd/yyyy"
    /**
     * Both patterns are used to write the date in onDateSet and to parse it back in
     * formatDobForApi, so the two uses must stay in step; the Spanish one swaps day and month,
     * e.g. 15 March 1990 shows as 03/15/1990 or 15/03/1990.
     */
    private val esDateFormat = "dd/MM/yyyy"

    // ---------- Validation threshold ----------
    private val requiredCount = 2

    // ==========================================================================================
    // Lifecycle
    // ==========================================================================================

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners()
        bindFocusListener()
        // Runs after the watchers are attached, so the restored text passes through them just like
        // typed text.
        loadSavedValues()
    }

    override fun onDestroyView() {
        // Saves the current text of all five fields so loadSavedValues can put it back when the
        // view is created again.
        val dob = view.dateOfBirth.text.toString()
        val accId = view.accountId.text.toString()
        val ssn = view.ssnNumber.text.toString()
        val hixId = view.hixId.text.toString()
        val cin = view.cin.text.toString()

        LoginStateStore.instance.setAccountInfo(dob, accId, ssn, hixId, cin)
        // The view is off the window by now, so the listener is removed from the window's observer.
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalFocusChangeListener(focusListener)
        super.onDestroyView()
    }

    // ==========================================================================================
    // Setup helpers
    // ==========================================================================================

    private fun bindClickListeners() {
        // Opens a picker seeded with the current text and keeps the dialog for dismissDialog; the
        // keyboard is hidden because the date is never typed.
        view.dateOfBirth.setOnClickListener {
            val date = view.dateOfBirth.text.toString()
            dialog = UiHelper.showDatePicker(activity as AppCompatActivity, date, this)
            navigationActivity()?.hideKeyboard(view)
        }
        view.clearDateOfBirth.setOnClickListener {
            // dateOfBirth has no text watcher, so clearing it must call validateAndNotify itself
            // to recount and re-enable fields.
            view.dateOfBirth.setText("")
            selectedDate = null
            validateAndNotify()
            view.clearDateOfBirth.visibility = View.GONE
        }
    }

    private fun bindFocusListener() {
        // Order matters: attachTextWatchers creates the prefix watchers that setupInputFilters
        // passes on.
        attachTextWatchers()
        bindClearActions()
        setupInputFilters()

        // Whenever focus moves anywhere in the window the date field gives up focus; the keyboard
        // stays up only when the new focus is an enabled EditText, and is hidden for disabled
        // fields, for other views and when newFocus is null.
        focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
            try {
                view.dateOfBirth.clearFocus()
                if (newFocus is EditText) {
                    if (newFocus.isEnabled) return@OnGlobalFocusChangeListener
                    navigationActivity()?.hideKeyboard(view.rootView)
                } else {
                    navigationActivity()?.hideKeyboard(view.rootView)
                }
            } catch (e: Exception) {
                // Errors from the view lookups or the keyboard call are printed and swallowed
                // instead of ending the focus change with a crash.
                e.printStackTrace()
            }
        }
        view.rootView.viewTreeObserver.addOnGlobalFocusChangeListener(focusListener)
    }

    private fun setupInputFilters() {
        // The mask only changes how the SSN is drawn; text read from the field elsewhere is the
        // unmasked text.
        view.ssnNumber.transformationMethod = SsnMaskTransformation()
        view.ssnNumber.addTextChangedListener(SsnTextWatcher())

        // Each prefix field gets its own watcher for its 'HX' or 'AC' prefix; elsewhere a field
        // holding only that prefix counts as empty.
        UiHelper.attachPrefixListeners(view.hixId, "HX", hixIdTextWatcher)
        UiHelper.attachPrefixListeners(view.accountId, "AC", accountIdTextWatcher)

        // Length caps include any prefix, so 'AC' or 'HX' leaves ten more characters; 11 for the
        // SSN leaves room for nine digits and two '-' separators, which submitRequest removes.
        view.ssnNumber.filters = arrayOf(UnsupportedCharacterFilter(), InputFilter.LengthFilter(11))
        view.accountId.filters = arrayOf(UnsupportedCharacterFilter(), InputFilter.LengthFilter(12))
        view.hixId.filters = arrayOf(UnsupportedCharacterFilter(), InputFilter.LengthFilter(12))
        view.cin.filters = arrayOf(UnsupportedCharacterFilter(), InputFilter.LengthFilter(8))

        // The date is only filled from the picker, so the cursor is hidden and the keyboard is
        // dismissed each time the field takes focus.
        view.dateOfBirth.isCursorVisible = false
        view.dateOfBirth.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                focusCallback?.invoke()
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.applicationWindowToken, 0)
            }
        }
    }

    private fun loadSavedValues() {
        // Reads the values onDestroyView last stored; on first show these are whatever the store
        // starts with.
        val info = LoginStateStore.instance.state

        view.dateOfBirth.setText(info.dateOfBirth)
        view.accountId.setText(info.accountId)
        view.ssnNumber.setText(info.ssn)
        view.hixId.setText(info.hixId)
        view.cin.setText(info.cin)
    }

    private fun bindClearActions() {
        // Tapping a field's end drawable empties it, and its text watcher then sees the change
        // like any other edit.
        view.hixId.setOnDrawableEndClickListener { view.hixId.setText("") }
        view.ssnNumber.setOnDrawableEndClickListener { view.ssnNumber.setText("") }
        view.accountId.setOnDrawableEndClickListener { view.accountId.setText("") }
        view.cin.setOnDrawableEndClickListener { view.cin.setText("") }
    }

    // ==========================================================================================
    // Text watchers
    // ==========================================================================================

    private fun attachTextWatchers() {
        // All four watchers share this one handler, so every edit to a watched field recounts the
        // fields.
        fun onInputChanged() {
            validateAndNotify()
        }

        view.ssnNumber.addTextChangedListener(
            ClearButtonWatcher(view.ssnNumber) { onInputChanged() },
        )

        // Kept in fields, unlike the SSN and CIN watchers, because setupInputFilters needs them;
        // these two get null where the other two get their field.
        accountIdTextWatcher =
            ClearButtonWatcher(
                null, { onInputChanged() },
            )
        view.accountId.addTextChangedListener(accountIdTextWatcher)

        hixIdTextWatcher =
            ClearButtonWatcher(
                null, { onInputChanged() },
            )
        view.hixId.addTextChangedListener(hixIdTextWatcher)

        view.cin.addTextChangedListener(
            ClearButtonWatcher(
                view.cin
            ) { onInputChanged() },
        )
    }

    // ==========================================================================================
    // Validation logic
    // ==========================================================================================

    // True when exactly the required number of identifiers has been entered
    private fun isRequiredCountFilled(): Boolean {
        // Each non-blank field adds one, but account and HIX id text equal to the bare prefix does
        // not count. Example: date set, SSN '123-45-6789' and HIX id 'HX' give 2, so the result is
        // true; three filled fields give false, though once two are filled the rest are disabled,
        // so typing alone does not go past two.
        var filled = 0

        if (view.dateOfBirth.text.toString().isNotBlank()) filled++

        if (view.ssnNumber.text.toString().isNotBlank()) filled++

        if (
            view.hixId.text.toString().isNotBlank() &&
            !view.hixId.text.toString().contentEquals("HX")
        ) {
            filled++
        }

        if (view.cin.text.toString().isNotBlank()) filled++

        if (
            view.accountId.text.toString().isNotBlank() &&
            !view.accountId.text.toString().contentEquals("AC")
        ) {
            filled++
        }

        return filled == requiredCount
    }

    // ==========================================================================================
    // State helpers
    // ==========================================================================================

    private fun validateAndNotify() {
        // Restyles before reporting, so the host is told only after the fields already match the
        // new count.
        val requiredFilled = isRequiredCountFilled()
        updateFieldStyles(requiredFilled)
        onDataReady?.invoke(requiredFilled)
    }

    private fun styleField(enable: Boolean, editText: EditText, label: TextView) {
        // Colours are resolved through activity!!, so this throws if called while the fragment is
        // detached.
        val black = ContextCompat.getColor(activity!!, android.R.color.black)
        val gray = ContextCompat.getColor(activity!!, R.color.gray_light)

        when (enable) {
            true -> {
                editText.hint = getString(R.string.login2_ghost_text)
                editText.isEnabled = true
                label.setTextColor(black)
            }

            false -> {
                // Focus is dropped before disabling so the disabled field does not keep it, and
                // the hint is blanked so a disabled field shows nothing.
                editText.clearFocus()
                label.setTextColor(gray)
                editText.hint = ""
                editText.isEnabled = false
            }
        }
    }

    // Once enough identifiers are entered, the remaining empty fields are disabled
    private fun updateFieldStyles(requiredFilled: Boolean) {
        // When requiredFilled is false every field is enabled. When it is true only the blank fields,
        // or fields holding just a prefix, are disabled.
        val isDateEmpty = if (requiredFilled) view.dateOfBirth.text.toString().isBlank() else false
        // Example: date and SSN filled gives true, so account id, HIX id and CIN are disabled and
        // greyed while date and SSN stay enabled; clearing either drops the count to 1 and all
        // five are enabled again.
        styleField(!isDateEmpty, view.dateOfBirth, view.dateOfBirthLabel)

        val isAccountIdEmpty =
            if (requiredFilled) {
                // A field holding only its prefix is treated as empty here, matching
                // isRequiredCountFilled.
                view.accountId.text.toString().isBlank() ||
                    view.accountId.text.toString().contentEquals("AC")
            } else {
                false
            }
        styleField(!isAccountIdEmpty, view.accountId, view.accountIdLabel)

        val isSsnEmpty = if (requiredFilled) view.ssnNumber.text.toString().isBlank() else false
        styleField(!isSsnEmpty, view.ssnNumber, view.ssnNumberLabel)

        val isHixIdEmpty =
            if (requiredFilled) {
                view.hixId.text.toString().isBlank() ||
                    view.hixId.text.toString().contentEquals("HX")
            } else {
                false
            }
        styleField(!isHixIdEmpty, view.hixId, view.hxIdLabel)

        val isCinEmpty = if (requiredFilled) view.cin.text.toString().isBlank() else false
        styleField(!isCinEmpty, view.cin, view.cinLabel)
    }

    // ==========================================================================================
    // API helpers
    // ==========================================================================================

    private fun formatDobForApi(): String {
        val text = view.dateOfBirth.text

        // An unset date is sent as an empty string rather than parsed.
        if (text.isNullOrBlank()) {
            return ""
        }

        // The parse pattern follows the current language, and text that does not fit it makes
        // parse throw ParseException, which is not caught here.
        val formatter =
            if (mPrefs!!.currentLanguage.contentEquals("es")) {
                SimpleDateFormat(esDateFormat, Locale.getDefault())
            } else {
                SimpleDateFormat(usDateFormat, Locale.getDefault())
            }

        val date = formatter.parse(view.dateOfBirth.text.toString())
        // Output keeps only the date and appends a fixed midnight time as literal text, e.g.
        // '03/15/1990' becomes '1990-03-15T00:00:00.000Z'; with three y letters SimpleDateFormat
        // still writes the full year.
        val outputFormatter = SimpleDateFormat("yyy-MM-dd'T00:00:00.000Z'", Locale.getDefault())

        return outputFormatter.format(date)
    }

    // ==========================================================================================
    // DatePickerDialog
    // ==========================================================================================

    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // The +1 maps the picker's month onto LocalDateTime's 1-12 range: year 1990, month 2, day
        // 15 becomes 15 March 1990.
        selectedDate = LocalDateTime.of(year, month + 1, dayOfMonth, 0, 0)

        val useSpanishFormat = mPrefs!!.currentLanguage.contentEquals("es")
        val formatter = DateTimeFormatter.ofPattern(if (useSpanishFormat) esDateFormat else usDateFormat)

        // Written in the language's display pattern, the same one formatDobForApi parses with.
        view.dateOfBirth.setText(selectedDate?.format(formatter))
        view.clearDateOfBirth.visibility = View.VISIBLE

        // As with clearing, the date field has no watcher, so validation is triggered here.
        validateAndNotify()
    }

    // ==========================================================================================
    // Request / Save
    // ==========================================================================================

    fun submitRequest() {
        // Nothing is saved when RequestHolder has no user.
        val repo = RequestHolder.Companion
        val userProfile = repo.getUser()

        if (userProfile != null) {
            userProfile.setDob(formatDobForApi())
            // The SSN is sent without '-' separators, e.g. '123-45-6789' as '123456789'; an empty
            // CIN is sent as an empty string.
            userProfile.setSsn(view.ssnNumber.text.toString().replace("-", ""))
            // Only text equal to the bare prefix becomes null; blank text is sent as an empty
            // string.
            userProfile.setAccountId(
                if (!view.accountId.text.toString().contentEquals("AC")) view.accountId.text.toString() else null
            )
            userProfile.setHixId(
                if (!view.hixId.text.toString().contentEquals("HX")) view.hixId.text.toString() else null
            )
            userProfile.setMedicaidId(view.cin.text.toString())
            repo.saveUser(userProfile)
        }
    }

    // ==========================================================================================
    // View lookups
    // ==========================================================================================
    private val View?.clearDateOfBirth get() = this?.findViewById<ImageView>(R.id.clearDateOfBirth)!!
    /**
     * Each lookup searches the tree again on every access, and !! throws a NullPointerException
     * when the view is null or the id is not in the layout.
     */
    private val View?.dateOfBirth get() = this?.findViewById<NoMenuEditText>(R.id.dateOfBirth)!!
    private val View?.accountId get() = this?.findViewById<NoMenuEditText>(R.id.accountId)!!
    private val View?.ssnNumber get() = this?.findViewById<NoMenuEditText>(R.id.ssnNumber)!!
    private val View?.hixId get() = this?.findViewById<NoMenuEditText>(R.id.hixId)!!
    private val View?.cin get() = this?.findViewById<NoMenuEditText>(R.id.cin)!!
    private val View?.dateOfBirthLabel get() = this?.findViewById<TextView>(R.id.dateOfBirthLabel)!!
    private val View?.accountIdLabel get() = this?.findViewById<TextView>(R.id.accountIdLabel)!!
    private val View?.ssnNumberLabel get() = this?.findViewById<TextView>(R.id.ssnNumberLabel)!!
    private val View?.hxIdLabel get() = this?.findViewById<TextView>(R.id.hxIdLabel)!!
    private val View?.cinLabel get() = this?.findViewById<TextView>(R.id.cinLabel)!!
    private val View?.rootView get() = this?.findViewById<NestedScrollView>(R.id.rootView)!!

    // The name this page calls the host activity by
    private fun navigationActivity() = baseActivity

    // ==========================================================================================
    // Public helper methods
    // ==========================================================================================

    fun clearFields() {
        // Unlike the clear icon, this leaves clearDateOfBirth's visibility as it is and does not
        // call validateAndNotify itself.
        selectedDate = null
        view.dateOfBirth.setText("")
        view.accountId.setText("")
        view.ssnNumber.setText("")
        view.hixId.setText("")
        view.cin.setText("")
    }

    fun disableFocus() {
        // Leaves the date field alone; setting isFocusable to false also turns off focus in touch
        // mode, which enableFocus turns back on explicitly.
        view.hixId.isFocusable = false
        view.ssnNumber.isFocusable = false
        view.accountId.isFocusable = false
        view.cin.isFocusable = false
    }

    fun enableFocus() {
        view.hixId.isFocusable = true
        view.hixId.isFocusableInTouchMode = true

        view.ssnNumber.isFocusable = true
        view.ssnNumber.isFocusableInTouchMode = true

        view.accountId.isFocusable = true
        view.accountId.isFocusableInTouchMode = true

        view.cin.isFocusable = true
        view.cin.isFocusableInTouchMode = true
    }

    fun dismissDialog() {
        // Closes the most recent picker, and does nothing when none was opened.
        dialog?.dismiss()
    }

    /* Return false if any of the data does not follow the loginIn format */
    fun validateFormats(): Boolean {
        // Each failure appends a newline plus its message, so two failures give '\nA\nB'.
        var errors = ""
        var result = true

        // A blank field, or one holding only its prefix, is not checked and so cannot add an
        // error.
        if (view.accountId.text.toString().isNotBlank()) {
            if (!view.accountId.text.toString().contentEquals("AC") && !FieldValidator.isValidAccountId(
                    view.accountId.text.toString(),
                )
            ) {
                errors += "\n" + getString(R.string.wrong_accid_format)
                result = false
            }
        }

        if (view.ssnNumber.text.toString().isNotBlank()) {
            if (!FieldValidator.isValidSsn(view.ssnNumber.text.toString())) {
                errors += "\n" + getString(R.string.wrong_ssn_format)
                result = false
            }
        }
        if (view.hixId.text.toString().isNotBlank()) {
            if (!view.hixId.text.toString().contentEquals("HX") && !FieldValidator.isValidHixId(
                    view.hixId.text.toString(),
                )
            ) {
                errors += "\n" + getString(R.string.wrong_hixid_format)
                result = false
            }
        }
        if (view.cin.text.toString().isNotBlank()) {
            if (!FieldValidator.isValidCin(view.cin.text.toString())) {
                errors += "\n" + getString(R.string.wrong_cin_format)
                result = false
            }
        }
        // Dropping the first character removes the leading newline, so the dialog shows 'A\nB'; it
        // appears only when at least one check failed.
        if (errors.length > 1) {
            errors = errors.substring(1, errors.length)
            UiHelper.showMessageDialog(activity!!, errors, {})
        }
        return result
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Not attached to the container here; the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_login_step_2, container, false)
    }

    companion object {
        /**
         * Lets callers write IdentityFragment(onDataReady, focusCallback); the callbacks live in
         * properties rather than the arguments Bundle, so only instances made this way have them.
         */
        operator fun invoke(
            onDataReady: (Boolean) -> Unit,
            focusCallback: (() -> Unit)?,
        ): IdentityFragment =
            IdentityFragment().apply {
                this.focusCallback = focusCallback
                this.onDataReady = onDataReady
            }
    }
}
