/*
 * Routes text confirmed in the editor dialog to the update that matches the field the listener is
 * editing. Cancelling does nothing.
 */
package com.ixrivik.android.fragment

import android.widget.TextView
import com.ixrivik.android.fragment.dialogs.DialogTextEditor

class SettingsFragmentTextEditorCallback(private val listener: SettingsFragment.TextEditorClickListener,
                                         private val textView: TextView) : DialogTextEditor.TextEditorCallback {

    override fun textChanged(newText: String) {

        // The listener's editField decides which field the text goes to. Each branch receives the
        // same view and the new text.
        when (listener.editField) {

            SettingsFragment.EditField.REDIRECT_NUMBER -> listener.patchPhonelineForRedirectNumber(textView, newText)
            SettingsFragment.EditField.OWN_NUMBER -> listener.fragment.reRegisterPhoneNumber(textView, newText)
            SettingsFragment.EditField.MESSAGE -> listener.writeMessage(textView, newText)
            else -> {}
        }
    }

    /**
     * Cancelling needs no rollback because nothing has been changed before textChanged runs.
     */
    override fun actionCancelled() { /* no op */ }
}
