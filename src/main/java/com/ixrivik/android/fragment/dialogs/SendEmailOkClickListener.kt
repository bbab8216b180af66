/*
 * Starts sending the email through the composer's sendEmail once the user confirms in a
 * DialogOkCancel.
 */
package com.ixrivik.android.fragment.dialogs

import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.sendEmail

internal class  SendEmailOkClickListener : DialogOkCancel.DialogOkClickListener {
    override fun onDialogOkClick() {
        sendEmail()
    }
}
