/*
 * Builds a not-implemented dialog that takes its title from a string resource and shows the given
 * message; the factory returns it typed as DialogOk.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context

import com.ixrivik.android.R

class DialogNotImplemented : DialogOk() {
    companion object {
        fun newInstance(context: Context, message: String): DialogOk {
            val dialog = DialogNotImplemented()
            val title = context.getString(R.string.error_dialog_title_not_implemented)
            dialog.setTitle(title)
            dialog.setMessage(message)
            return dialog
        }
    }
}
