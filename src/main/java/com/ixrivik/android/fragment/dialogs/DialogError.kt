/*
 * Error dialog built on DialogOk, whose title comes either from the error title string resource or
 * from the caller, and where a null message is shown as empty text.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import com.ixrivik.android.R

open class DialogError() : DialogOk() {

    companion object {
        fun newInstance(context: Context, message: String?): DialogError {
            return newInstance(context.getString(R.string.error_dialog_title), message)
        }

        fun newInstance(title: String, message: String?): DialogError {
            val dialog = DialogError()
            dialog.title = title
            dialog.message = message ?: ""
            return dialog
        }
    }
}
