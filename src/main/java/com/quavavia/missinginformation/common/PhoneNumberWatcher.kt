/*
 * Keeps a phone field formatted during typing. After each change it rebuilds the whole text from
 * its digits and writes it back.
 */
package com.quavavia.missinginformation.common

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Formats the digits typed into a phone field as a US number, "(212) 555-1234": 10 digits, 14
 * characters. A separator is only written before a digit that follows it, so deleting never gets
 * stuck on one.
 */
class PhoneNumberWatcher(private val editText: EditText) : TextWatcher {
    /**
     * Set around the rewrite, which fires afterTextChanged again; the nested call returns at once.
     */
    private var isFormatting = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        if (isFormatting) return
        // Extra digits are dropped: pasting "+1 212 555 1234" keeps "1212555123", shown as "(121)
        // 255-5123".
        val digits = s.filter { it.isDigit() }.take(10)
        val formatted = buildString {
            digits.forEachIndexed { index, digit ->
                when (index) {
                    0 -> append('(')
                    3 -> append(") ")
                    6 -> append('-')
                }
                append(digit)
            }
        }
        // Rewrites only when the text differs, so "2125" becomes "(212) 5" and the cursor moves to
        // the end.
        if (formatted != s.toString()) {
            isFormatting = true
            s.replace(0, s.length, formatted)
            editText.setSelection(s.length)
            isFormatting = false
        }
    }
}
