/*
 * Inflates a layout around the platform picker and passes date reads and writes to it, so the
 * dialog and builder work through this class.
 */
package com.quavavia.missinginformation.ui.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.quavavia.missinginformation.nysoh.R

/** Android's own date picker in spinner mode (layout date_picker_spinner). Months count from 0. */
class DatePicker(context: Context) : FrameLayout(context) {
    private val picker: android.widget.DatePicker

    init {
        LayoutInflater.from(context).inflate(R.layout.date_picker_spinner, this, true)
        // attachToRoot true adds the layout to this frame, so findViewById here finds the inner
        // picker.
        picker = findViewById(R.id.datePickerSpinner)
    }

    val year: Int get() = picker.year
    val month: Int get() = picker.month
    val dayOfMonth: Int get() = picker.dayOfMonth

    fun setDate(year: Int, month: Int, dayOfMonth: Int) = picker.updateDate(year, month, dayOfMonth)

    fun setMinDate(millis: Long) {
        // minDate takes epoch milliseconds, as DatePickerDialog.setMinDate computes them.
        picker.minDate = millis
    }
}
