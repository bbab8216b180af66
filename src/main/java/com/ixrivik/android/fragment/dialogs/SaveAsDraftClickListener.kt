/*
 * A click asks the composer to show its save-as-draft prompt for the given dialog and context.
 */
package com.ixrivik.android.fragment.dialogs

import android.app.Dialog
import android.content.Context
import android.view.View

class SaveAsDraftClickListener(val dialog: Dialog, val context: Context): View.OnClickListener {
    override fun onClick(v: View?) {
        DialogFullScreenEmailComposer.showDialogToSaveAsDraft(dialog, context)
    }
}
