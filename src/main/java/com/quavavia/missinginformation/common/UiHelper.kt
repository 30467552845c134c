/*
 * Holds stateless UI helpers for switching the app locale, keeping a fixed prefix at the start of
 * an EditText, and building progress, date-picker and message dialogs. Each prefix method installs
 * two listeners on the same field, one for focus changes and one for text changes. Both listeners
 * wrap their setText calls in updateWithoutWatcher with the relevant watcher, and both toggle a
 * clear icon in the field's end drawable slot. The date and message helpers show their dialog and
 * return it so the caller can dismiss it later. setLocale and showDatePicker also change the JVM
 * default Locale as a side effect.
 */
package com.quavavia.missinginformation.common

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat.getDrawable
import com.quavavia.missinginformation.ResourceIds.btnAccept
import com.quavavia.missinginformation.ResourceIds.btnCancel
import com.quavavia.missinginformation.ResourceIds.ivAlert
import com.quavavia.missinginformation.ResourceIds.modal_info_text
import com.quavavia.missinginformation.ResourceIds.modal_title
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.views.DatePickerBuilder
import com.quavavia.missinginformation.ui.views.DatePickerDialog
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import timber.log.Timber
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

object UiHelper {

  /**
   * Copies the current resource configuration, sets the new locale on the copy and pushes it into
   * this context's resources. It also makes the locale the JVM default, so Locale-based formatting
   * follows it.
   */
  fun setLocale(context: Context, locale: Locale) {
    val config: Configuration = context.resources.configuration

    val localizedConfig = Configuration(config)
    localizedConfig.locale = locale

    Locale.setDefault(locale)
    context.resources.updateConfiguration(localizedConfig, context.resources.displayMetrics)
  }

  /**
   * Keeps prefix at the start of editText while the field has focus. Focusing an empty field
   * inserts the prefix. Losing focus with exactly as many characters as the prefix clears the
   * field. Edits that break the prefix are rebuilt. The clear icon shows only while the text is
   * non-blank and differs from the prefix.
   */
  fun attachPrefixListeners(editText: EditText, prefix: String, inputChangedTextWatcher: ClearButtonWatcher) {

    editText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
      if (hasFocus && editText.text.isEmpty()) {
        editText.updateWithoutWatcher(inputChangedTextWatcher) { editText.setText(prefix) }
      } else if (!hasFocus && editText.text.length == prefix.length) {
        editText.updateWithoutWatcher(inputChangedTextWatcher) { editText.setText("") }
      }
      // The cursor is moved to the end after every focus change, so typing continues after the
      // prefix.
      editText.setSelection(editText.text.toString().length)

      // Index 2 of compoundDrawablesRelative is the end slot; the null check skips reloading the
      // icon when it is already shown.
      if (editText.text.isNotBlank() && editText.text.toString().contentEquals(prefix).not() && editText.compoundDrawablesRelative[2] == null) {
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getDrawable(editText.context, R.drawable.ic_clear_gray), null)
      } else if (editText.text.isBlank() || editText.text.toString().contentEquals(prefix)) {
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
      }
    }

    // isBackspace comes from addAfterTextChangedListener. The rebuild runs only while the field is
    // focused and the prefix no longer appears anywhere in the text.
    addAfterTextChangedListener(editText) { input, textWatcher, isBackspace ->
      if (editText.hasFocus() && input.contains(prefix).not()) {

        // Rebuild the text so that it starts with the prefix again

        editText.updateWithoutWatcher(textWatcher) {

          val newText: String

          // With prefix "+1": deleting the "1" from "+155" leaves "+55", which becomes "+1" + "55"
          // = "+155", so the deleted character is restored. Deleting the "+" leaves "155", rebuilt
          // as "+" + "155". Input shorter than the prefix, such as "+", resets to "+1".
          if (isBackspace) {
            Timber.e("IS BACKSPACE")
            if (input.length < prefix.length) newText = prefix
            else {
              if (input.startsWith(prefix[0])) {
                // The second character can only match while the prefix is missing if the prefix
                // has three or more characters. In that case the first prefix.length + 1
                // characters are dropped and the prefix is prepended.
                if (input[1] != prefix[1]) {
                  if (input.length > 2) newText = prefix + input.substring(1, input.length)
                  else newText = prefix
                } else newText = prefix + input.substring(prefix.length + 1, input.length)
              } else {
                if (input.length <= 2) newText = prefix
                else {
                  newText = prefix[0].toString() + input
                }
              }
            }
          } else {
            // With prefix "+1", typing "5" between "+" and "1" of "+123" gives "+5123". The input
            // is at least prefix length, starts with '+', has '5' (not '1') at index 1 and is
            // longer than 2, so it becomes "+" + substring(2) = "+123", discarding the insertion.
            if (input.length < prefix.length) newText = prefix
            else {
              if (input.startsWith(prefix[0])) {
                if (input[1] == prefix[1]) newText = prefix + input.substring(prefix.length + 1, input.length)
                else {
                  if (input.length > 2) newText = prefix[0].toString() + input.substring(2, input.length)
                  else newText = prefix
                }
              } else {
                // Input that does not begin with the prefix's first character loses its first
                // character.
                newText = input.substring(1, input.length)
              }
            }
          }

          editText.setText(newText)
          editText.setSelection(length())
        }
      }

      // Re-evaluated after every text change, including those that skipped the rebuild, so the
      // clear icon follows the current text.
      if (editText.text.isNotBlank() && editText.text.toString().contentEquals(prefix).not() && editText.compoundDrawablesRelative[2] == null) {
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getDrawable(editText.context, R.drawable.ic_clear_gray), null)
      } else if (editText.text.isBlank() || editText.text.toString().contentEquals(prefix)) {
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
      }
    }
  }

  /**
   * Applies the same prefix handling as attachPrefixListeners. strict matters only in the focus
   * listener, where true stops the clear icon from being added on a focus change. The text-change
   * listener adds the icon regardless of strict, and both listeners remove it when the text is
   * blank or equals the prefix.
   */
  fun attachPrefixListenersWithClear(editText: EditText, prefix: String, inputChangedTextWatcher: ClearButtonWatcher, strict: Boolean) {

    editText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->

      if (hasFocus && editText.text.isEmpty()) {
        editText.updateWithoutWatcher(inputChangedTextWatcher) { editText.setText(prefix) }
      } else if (!hasFocus && editText.text.length == prefix.length) {
        editText.updateWithoutWatcher(inputChangedTextWatcher) { editText.setText("") }
      }
      editText.setSelection(editText.text.toString().length)

      if (editText.text.isNotBlank() && editText.text.toString().contentEquals(prefix).not() && editText.compoundDrawablesRelative[2] == null) {

        if (!strict) editText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getDrawable(editText.context, R.drawable.ic_clear_gray), null)
      } else if (editText.text.isBlank() || editText.text.toString().contentEquals(prefix)) {
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
      }
    }

    // Uses the same rebuild rules as attachPrefixListeners; the traced examples there apply here
    // unchanged.
    addAfterTextChangedListener(editText) { input, textWatcher, isBackspace ->
      if (editText.hasFocus() && input.contains(prefix).not()) {

        // Rebuild the text so that it starts with the prefix again

        editText.updateWithoutWatcher(textWatcher) {

          val newText: String

          if (isBackspace) {
            Timber.e("IS BACKSPACE")
            if (input.length < prefix.length) newText = prefix
            else {
              if (input.startsWith(prefix[0])) {
                if (input[1] != prefix[1]) {
                  if (input.length > 2) newText = prefix + input.substring(1, input.length)
                  else newText = prefix
                } else newText = prefix + input.substring(prefix.length + 1, input.length)
              } else {
                if (input.length <= 2) newText = prefix
                else {
                  newText = prefix[0].toString() + input
                }
              }
            }
          } else {
            if (input.length < prefix.length) newText = prefix
            else {
              if (input.startsWith(prefix[0])) {
                if (input[1] == prefix[1]) newText = prefix + input.substring(prefix.length + 1, input.length)
                else {
                  if (input.length > 2) newText = prefix[0].toString() + input.substring(2, input.length)
                  else newText = prefix
                }
              } else {
                newText = input.substring(1, input.length)
              }
            }
          }

          editText.setText(newText)
          editText.setSelection(length())
        }
      }

      // Unlike the focus listener above, this check ignores strict.
      if (editText.text.isNotBlank() && editText.text.toString().contentEquals(prefix).not() && editText.compoundDrawablesRelative[2] == null) {
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getDrawable(editText.context, R.drawable.ic_clear_gray), null)
      } else if (editText.text.isBlank() || editText.text.toString().contentEquals(prefix)) {
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
      }
    }
  }

  /**
   * setCancelable(false) means a back press cannot close this dialog, and the method returns
   * nothing.
   */
  fun showProgressDialog(context: Context) {
    val progressDialog = Dialog(context, R.style.CustomDialogTheme)
    progressDialog.setContentView(R.layout.dialog_progress)
    progressDialog.setCancelable(false)
    progressDialog.show()
  }

  /**
   * Opens a spinner-style date picker that starts at today, with 1 January 1900 as the earliest
   * date and zero-based months as in Calendar. date is parsed as dd/MM/yyyy when the saved
   * language is "es" and as MM/dd/yyyy otherwise. A string in the other format makes
   * LocalDate.parse throw.
   */
  fun showDatePicker(activity: Context, date: String, callback: DatePickerDialog.DatePickerListener): DatePickerDialog {
    val dateTimeFormatterParser = DateTimeFormatter.ofPattern("MM/dd/yyyy")
    val prefManager = AppPrefs.getInstance(activity)
    // Sets the JVM default locale to Spanish (Spain) or English to match the saved language before
    // the picker is built.
    Locale.setDefault(
        if ("es" == prefManager.getCurrentLanguage()) Locale("es", "ES")
        else Locale.ENGLISH
    )
    val calendar = GregorianCalendar.getInstance()
    val datePickerBuilder = DatePickerBuilder()
        .setContext(activity)
        .setListener(callback)
        .setCancelable(true)
        .setCanceledOnTouchOutside(true)
        .setStyle(R.style.DatePickerSpinner)
        .setInitialDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        .setMinDate(
            1900, 0, 1
        )
    if (date.isNotEmpty()) {
      val dateTime = AppPrefs.getInstance(activity).let {
        if ("es" == it.getCurrentLanguage()) LocalDate.parse(date, DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        else LocalDate.parse(date, dateTimeFormatterParser)
      }
      // monthValue runs 1–12, so subtracting 1 matches the zero-based months: "03/15/1990" in
      // English gives (1990, 2, 15).
      datePickerBuilder.setSelectedDate(
          dateTime.year,
          dateTime.monthValue - 1,
          dateTime.dayOfMonth
      )
    } else {
      // An empty date preselects 1 January 1980, since month 0 is January.
      datePickerBuilder.setSelectedDate(
          1980, 0, 1
      )
    }
    val datePickerDialog = datePickerBuilder.build()
    datePickerDialog.show()
    return datePickerDialog
  }

  /**
   * messageId, title, acceptText and cancelText each take a String, used as is, or an Int string
   * resource. Any other type, or a null acceptText or cancelText, leaves the layout's own text.
   */
  fun showMessageDialog(context: Context, messageId: Any, onAccept: (() -> Unit)? = null, onCancel: (() -> Unit)? = null, title: Any? = null, isCancelable: Boolean = true, icon: Int? = null, acceptText: Any? = null, cancelText: Any? = null): Dialog {
    val progressDialog = Dialog(context, R.style.CustomDialogTheme)
    progressDialog.setContentView(R.layout.dialog_simple_message)
    progressDialog.setCancelable(isCancelable)

    // The alert image is made visible only when an icon resource is passed.
    icon?.let {
      progressDialog.findViewById<ImageView>(ivAlert).visibility = View.VISIBLE
      progressDialog.findViewById<ImageView>(ivAlert).setImageResource(icon)
    }

		when (messageId) {
			is String -> {
				progressDialog.findViewById<TextView>(modal_info_text).text = messageId
			}
			is Int -> {
				progressDialog.findViewById<TextView>(modal_info_text).text = context.getString(messageId)
			}
		}

    // The let block yields Unit for any non-null title, so the elvis block runs only when title is
    // null, and then hides the title view.
    title?.let {
			when (it) {
				is String -> {
					progressDialog.findViewById<TextView>(modal_title)
							.text = it
				}
				is Int -> {
					progressDialog.findViewById<TextView>(modal_title)
							.text = context.getString(it)
				}
			}
    } ?: {
      progressDialog.findViewById<TextView>(modal_title).visibility = View.GONE
    }()

    acceptText?.let {
			when (it) {
				is String -> {
					progressDialog.findViewById<Button>(btnAccept)
							.text = it
				}
				is Int -> {
					progressDialog.findViewById<Button>(btnAccept)
							.text = context.getString(it)
				}
			}
    }

    cancelText?.let {
			when (it) {
				is String -> {
					progressDialog.findViewById<Button>(btnCancel)
							.text = it
				}
				is Int -> {
					progressDialog.findViewById<Button>(btnCancel)
							.text = context.getString(it)
				}
			}
    }

    // The dialog is dismissed before onAccept runs, and onAccept is optional.
    progressDialog.findViewById<Button>(btnAccept).setOnClickListener {
      progressDialog.dismiss()
      onAccept?.invoke()
    }
    // Only the cancel button calls onCancel; no cancel listener is set, so closing the dialog by
    // back press does not invoke it.
    onCancel?.let {
      progressDialog.findViewById<Button>(btnCancel).setOnClickListener {
        progressDialog.dismiss()
        onCancel.invoke()
      }
    } ?: {
      // With no onCancel, the cancel button is hidden and accept gets the btn_bottom background,
      // weight 2f and no start margin. The cast requires accept's parent to be a LinearLayout.
      progressDialog.findViewById<Button>(btnCancel).visibility = View.GONE
      progressDialog.findViewById<Button>(btnAccept).background = getDrawable(context, R.drawable.btn_bottom)
      (progressDialog.findViewById<Button>(btnAccept).layoutParams as LinearLayout.LayoutParams).apply {
        weight = 2f
        marginStart = 0
      }
    }()
    progressDialog.show()
    return progressDialog
  }

}
