/*
 * Cancelling the save dialog is handled like a back press, through the composer's
 * handleBackPressed.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.DialogInterface

object SaveDialogCancelListener: DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        DialogFullScreenEmailComposer.handleBackPressed()
    }
}
