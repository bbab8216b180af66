/*
 * Builds an error dialog for actions that cannot be performed. The Context overload supplies a
 * fixed title and hands off to the title-and-message overload, returning the result typed as
 * DialogError.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import com.ixrivik.android.R

class DialogUnableToExecute : DialogError() {

    companion object {
        fun newInstance(context: Context, message: String): DialogError {
            val title = context.getString(R.string.error_message_cannot_perform_this_action)
            return newInstance(title, message)
        }

        fun newInstance(title: String, message: String): DialogUnableToExecute {
            val dialog = DialogUnableToExecute()
            dialog.setTitle(title)
            dialog.setMessage(message)
            return dialog
        }
    }

}
