/*
 * Sets the custom picker as the dialog's view and reads it only when OK is pressed, so the
 * listener gets the date shown at that moment, with a 0-based month.
 */
package com.quavavia.missinginformation.ui.views

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import java.util.GregorianCalendar

/** A dialog holding a spinner DatePicker; OK hands the picked date to the listener. */
class DatePickerDialog(context: Context, theme: Int, private val listener: DatePickerListener?) : AlertDialog(context, theme) {

    interface DatePickerListener {
        fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int)
    }

    val picker = DatePicker(getContext())

    init {
        setView(picker)
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ ->
            listener?.onDateSet(picker, picker.year, picker.month, picker.dayOfMonth)
        }
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel)) { _, _ -> }
    }

    fun setMinDate(year: Int, month: Int, dayOfMonth: Int) {
        // GregorianCalendar fills in midnight in the default time zone, so the minimum is the
        // start of that day.
        picker.setMinDate(GregorianCalendar(year, month, dayOfMonth).timeInMillis)
    }
}
