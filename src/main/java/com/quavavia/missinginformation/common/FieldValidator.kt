/*
 * Checks the format of login and identity fields. Each check runs on the trimmed input and returns
 * true or false without throwing. The AC and HX checks upper-case the input first, so
 * "ac1234567890" passes.
 */
package com.quavavia.missinginformation.common

import android.util.Patterns
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Format checks of the identity and contact fields, following the rules the screens' error texts
 * state (wrong_*_format).
 */
object FieldValidator {
    /**
     * A letter first, then letters, spaces, dots, apostrophes or hyphens: "Mary-Ann O'Neil"
     * passes, while "-Ann", "J2" and an empty or blank string fail.
     */
    private val NAME = Regex("\\p{L}[\\p{L} .'-]*")

    fun isValidName(name: String): Boolean = NAME.matches(name.trim())

    fun isValidLastName(lastName: String): Boolean = isValidName(lastName)

    /**
     * Uses the Android platform's address pattern; matches() requires the whole trimmed string to
     * be an address.
     */
    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    /** "AC" followed by 10 numbers. */
    fun isValidAccountId(accountId: String): Boolean = Regex("AC\\d{10}").matches(accountId.trim().uppercase())

    /** An assistor's or client's account number: "AC" followed by numbers. */
    fun isValidAccountNumber(accountNumber: String): Boolean = Regex("AC\\d+").matches(accountNumber.trim().uppercase())

    /** "HX" followed by 10 characters. */
    fun isValidHixId(hixId: String): Boolean = Regex("HX[A-Z0-9]{10}").matches(hixId.trim().uppercase())

    /** 9 numbers, with or without the dashes of "123-45-6789". */
    fun isValidSsn(ssn: String): Boolean = Regex("\\d{3}-?\\d{2}-?\\d{4}").matches(ssn.trim())

    /** The Medicaid CIN: 8 letters or numbers. */
    fun isValidCin(cin: String): Boolean = Regex("[A-Za-z0-9]{8}").matches(cin.trim())

    /** A past date written MM/dd/yyyy (or dd/MM/yyyy, as the Spanish date picker writes it). */
    fun isValidDateOfBirth(dateOfBirth: String): Boolean = listOf("MM/dd/yyyy", "dd/MM/yyyy").any { pattern ->
        try {
            // Non-lenient, so an impossible date like 02/30/2000 throws instead of rolling over
            // into March. "13/05/1990" fails as MM/dd/yyyy (there is no month 13) but passes as
            // dd/MM/yyyy.
            val format = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
            // The parsed date is midnight, so today's date is not after the current moment and is
            // accepted; any later date fails.
            !format.parse(dateOfBirth.trim())!!.after(Date())
        } catch (e: ParseException) {
            false
        }
    }
}
