/*
 * Builds invalid-input dialogs. The context overload looks up the standard title from resources
 * and passes it to the title-and-message overload, which creates the dialog and sets both texts.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context

import com.ixrivik.android.R

class DialogInvalidInput : DialogOk() {
    companion object {
        fun newInstance(context: Context, message: String): DialogInvalidInput {
            val title = context.getString(R.string.error_dialog_title_invalid_input)
            return newInstance(title, message)
        }

        fun newInstance(title: String, message: String): DialogInvalidInput {
            val dialog = DialogInvalidInput()
            dialog.setTitle(title)
            dialog.setMessage(message)
            return dialog
        }
    }
}
