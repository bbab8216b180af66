/*
 * A dialog button listener that only dismisses the dialog, whichever button was pressed.
 */
package com.ixrivik.android.fragment

import android.content.DialogInterface

object DismissDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, ignored: Int) {
        dialog.dismiss()
    }
}
