/*
 * Small view and fragment helpers shared by the screens. Each acts on the object it is given and
 * keeps no state of its own, apart from the backspace flag in the watcher that
 * addAfterTextChangedListener registers. updateWithoutWatcher pairs with that watcher, so a
 * callback can rewrite the field without being called again for its own change.
 */
package com.quavavia.missinginformation.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.quavavia.missinginformation.nysoh.R

/**
 * Shows the fragment in the activity's rootContainer. The first fragment of an empty container is
 * never put on the back stack, so popping the whole stack comes back to it.
 */
fun FragmentActivity.replaceFragment(fragment: Fragment, tag: String? = null, addToStack: Boolean = false, allowStateLoss: Boolean = false) {
    // Read before the transaction, so it reflects the screen that is about to be replaced.
    val hasScreen = supportFragmentManager.findFragmentById(R.id.rootContainer) != null
    val transaction = supportFragmentManager.beginTransaction().replace(R.id.rootContainer, fragment, tag)
    if (addToStack && hasScreen) transaction.addToBackStack(tag)
    // commit throws once the activity's state is saved; commitAllowingStateLoss goes ahead, and
    // the change can be lost if the activity is later restored.
    if (allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
}

/**
 * After every back stack change only the top fragment's views stay visible to accessibility
 * services; the screens it covers are hidden from them.
 */
fun FragmentManager.setupForAccessibility() {
    // Each call adds another listener. Fragments are listed in the order they were added, so the
    // last one with a view is treated as the top.
    addOnBackStackChangedListener {
        val views = fragments.mapNotNull { it.view }
        views.forEachIndexed { index, view ->
            view.importantForAccessibility = if (index == views.lastIndex) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
    }
}

/** Closes the soft keyboard shown for the view's window (or for the focused view when null). */
fun hideKeyboard(activity: Activity, view: View?) {
    val target = view ?: activity.currentFocus ?: return
    val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(target.windowToken, 0)
}

/** Runs onClick when a touch ends on the field's end drawable (the clear icon). */
@SuppressLint("ClickableViewAccessibility")
fun EditText.setOnDrawableEndClickListener(onClick: () -> Unit) {
    setOnTouchListener { _, event ->
        val drawable = compoundDrawablesRelative[2]
        if (event.action == MotionEvent.ACTION_UP && drawable != null) {
            // LTR example: with a width of 600, paddingEnd of 20 and a 48-pixel icon, a release at
            // any x of 532 or more is a hit.
            val hit = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) event.x <= paddingStart + drawable.bounds.width()
            else event.x >= width - paddingEnd - drawable.bounds.width()
            if (hit) {
                onClick()
                // Consuming the release keeps the field from handling that tap. Every other event
                // returns false and gets the EditText's normal touch handling.
                return@setOnTouchListener true
            }
        }
        false
    }
}

/**
 * Calls onChanged after every change with the new text, the watcher itself (to be set aside while
 * the text is rewritten) and whether the change removed characters.
 */
fun addAfterTextChangedListener(editText: EditText, onChanged: (input: String, watcher: TextWatcher, isBackspace: Boolean) -> Unit) {
    editText.addTextChangedListener(object : TextWatcher {
        private var isBackspace = false

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // True when fewer characters come in than go out: deleting one gives count 1 and after
            // 0, and replacing a 3-character selection with 1 also counts.
            isBackspace = after < count
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            onChanged(s.toString(), this, isBackspace)
        }
    })
}

/** Runs block on the field with the watcher removed, so the change does not reach it. */
fun EditText.updateWithoutWatcher(watcher: TextWatcher, block: EditText.() -> Unit) {
    removeTextChangedListener(watcher)
    block()
    addTextChangedListener(watcher)
}
