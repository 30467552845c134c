/*
 * Collects options through setters that return the builder for chaining, then build applies them
 * in one pass to a new DatePickerDialog. Dates are kept as year, month, day triples and passed on
 * only when set.
 */
package com.quavavia.missinginformation.ui.views

import android.content.Context

/**
 * Builds a DatePickerDialog. The picker shows the selected date, or the initial date when none is
 * selected. Months count from 0.
 */
class DatePickerBuilder {
    private var context: Context? = null
    private var listener: DatePickerDialog.DatePickerListener? = null
    private var cancelable = true
    private var canceledOnTouchOutside = true
    private var style = 0
    private var initialDate: Triple<Int, Int, Int>? = null
    /**
     * When both this and initialDate are set, build shows this one.
     */
    private var selectedDate: Triple<Int, Int, Int>? = null
    private var minDate: Triple<Int, Int, Int>? = null

    fun setContext(context: Context) = apply { this.context = context }

    fun setListener(listener: DatePickerDialog.DatePickerListener) = apply { this.listener = listener }

    fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

    fun setCanceledOnTouchOutside(canceled: Boolean) = apply { this.canceledOnTouchOutside = canceled }

    fun setStyle(style: Int) = apply { this.style = style }

    fun setInitialDate(year: Int, month: Int, dayOfMonth: Int) = apply { initialDate = Triple(year, month, dayOfMonth) }

    fun setSelectedDate(year: Int, month: Int, dayOfMonth: Int) = apply { selectedDate = Triple(year, month, dayOfMonth) }

    fun setMinDate(year: Int, month: Int, dayOfMonth: Int) = apply { minDate = Triple(year, month, dayOfMonth) }

    fun build(): DatePickerDialog {
        // A context must be set first, or !! throws; style 0 and a null listener go to the dialog
        // as they are.
        val dialog = DatePickerDialog(context!!, style, listener)
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
        // Triples are destructured with their month unchanged, so 11 stays December.
        minDate?.let { (year, month, day) -> dialog.setMinDate(year, month, day) }
        (selectedDate ?: initialDate)?.let { (year, month, day) -> dialog.picker.setDate(year, month, day) }
        return dialog
    }
}
