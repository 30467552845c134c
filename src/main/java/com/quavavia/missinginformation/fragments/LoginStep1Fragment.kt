/*
 * The step-1 form's fields are restored from LoginStateStore when the view is created and written
 * back when it is destroyed, so the text survives leaving and returning. The owning screen learns
 * of readiness through onDataReady and of focus through focusCallback. It calls checkEmailAndNames
 * before moving on and clearFields to reset the form. Readiness only needs non-blank text; formats
 * are checked only in checkEmailAndNames.
 */
package com.quavavia.missinginformation.fragments

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.quavavia.missinginformation.common.ClearButtonWatcher
import com.quavavia.missinginformation.common.FieldValidator
import com.quavavia.missinginformation.common.LoginStateStore
import com.quavavia.missinginformation.common.RequestHolder
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.common.UnsupportedCharacterFilter
import com.quavavia.missinginformation.common.setOnDrawableEndClickListener
import com.quavavia.missinginformation.model.UserProfile2
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.views.NoMenuEditText

/**
 * Login step 1: first name, last name and email. onDataReady gets true once all three are filled
 * in; checkEmailAndNames checks their formats and saves them where step 2 and the login read them
 * (the stored request profile and LoginStateStore's personal info).
 */
class LoginStep1Fragment : BaseFragment() {

    var onDataReady: ((Boolean) -> Unit)? = null
    /**
     * Called whenever any of the three fields gains focus.
     */
    var focusCallback: (() -> Unit)? = null

    /**
     * Looked up on each access. requireView throws once the view is gone, which is why
     * validateAndNotify and clearFields check view first.
     */
    private val firstName get() = requireView().findViewById<NoMenuEditText>(R.id.firstName)
    private val lastName get() = requireView().findViewById<NoMenuEditText>(R.id.lastName)
    private val email get() = requireView().findViewById<NoMenuEditText>(R.id.email)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_step_1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val state = LoginStateStore.instance.state
        for (field in listOf(firstName, lastName, email)) {
            // The length filter cuts input at 80 characters, pasted text included.
            field.filters = arrayOf(UnsupportedCharacterFilter(), InputFilter.LengthFilter(80))
            field.addTextChangedListener(ClearButtonWatcher(field) { validateAndNotify() })
            field.setOnDrawableEndClickListener { field.setText("") }
            field.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) focusCallback?.invoke() }
        }
        // The direct call below reports readiness once for the restored text, whatever the
        // watchers did.
        firstName.setText(state.firstName)
        lastName.setText(state.lastName)
        email.setText(state.email)
        validateAndNotify()
    }

    override fun onDestroyView() {
        // Runs before super, while the views still exist, so text that was never validated is kept
        // too.
        LoginStateStore.instance.setPersonalInfo(
            firstName.text.toString(), lastName.text.toString(), email.text.toString()
        )
        super.onDestroyView()
    }

    fun validateAndNotify() {
        if (view == null) return
        // Blank means empty or only whitespace, so a field holding "  " does not count as filled.
        onDataReady?.invoke(listOf(firstName, lastName, email).all { it.text.toString().isNotBlank() })
    }

    /* Checks the formats; when all pass, the names and email are saved and true is returned */
    fun checkEmailAndNames(): Boolean {
        val first = firstName.text.toString().trim()
        val last = lastName.text.toString().trim()
        val mail = email.text.toString().trim()
        // Each message gets a leading newline and substring(1) drops the first one: a bad first
        // name and email give "\nA\nC", shown as "A\nC".
        var errors = ""
        if (!FieldValidator.isValidName(first)) errors += "\n" + getString(R.string.wrong_first_name_format)
        if (!FieldValidator.isValidLastName(last)) errors += "\n" + getString(R.string.wrong_last_name_format)
        if (!FieldValidator.isValidEmail(mail)) errors += "\n" + getString(R.string.wrong_email_format)
        if (errors.isNotEmpty()) {
            UiHelper.showMessageDialog(requireActivity(), errors.substring(1), {})
            return false
        }
        // An existing saved profile is updated in place, so its other fields keep their values;
        // otherwise a new one is started.
        val profile = RequestHolder.Companion.getUser() ?: UserProfile2()
        profile.firstName = first
        profile.lastName = last
        profile.emailAddress = mail
        RequestHolder.Companion.saveUser(profile)
        LoginStateStore.instance.setPersonalInfo(first, last, mail)
        return true
    }

    fun clearFields() {
        if (view == null) return
        firstName.setText("")
        lastName.setText("")
        email.setText("")
    }

    companion object {
        /**
         * The callbacks are set as properties, not arguments, so a fragment the system recreates
         * has none until they are set again.
         */
        fun newInstance(onDataReady: (Boolean) -> Unit, focusCallback: () -> Unit): LoginStep1Fragment =
            LoginStep1Fragment().apply {
                this.onDataReady = onDataReady
                this.focusCallback = focusCallback
            }
    }
}
