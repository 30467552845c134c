/*
 * Hands one shared callback to both the selection and the insertion action modes, and that
 * callback refuses to start either.
 */
package com.quavavia.missinginformation.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.AppCompatEditText

/** An edit field without the copy/paste action menu on its text. */
class NoMenuEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle) :
    AppCompatEditText(context, attrs, defStyleAttr) {

    init {
        customSelectionActionModeCallback = NoMenu
        customInsertionActionModeCallback = NoMenu
    }

    /**
     * One object serves every field, as it holds no state.
     */
    private object NoMenu : ActionMode.Callback {
        /**
         * Returning false here cancels the action mode, so the other callbacks are not reached.
         */
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = false
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false
        override fun onDestroyActionMode(mode: ActionMode?) {}
    }
}
