/*
 * Shows a plain list dialog of call destinations and reports the tapped entry's index to a
 * TransferLineCallback. As a stateless object, each newInstance call builds and shows a new
 * AlertDialog at once and returns nothing.
 */
package com.ixrivik.android.fragment.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.TransferLineCallback

object DialogTransferLine {

    fun newInstance(context: Context, values: Array<String>, transferLineCallback: TransferLineCallback?) {
        try {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.select_destination_call))
            // position indexes into values, so tapping the second entry calls onValueChosen(1).
            builder.setItems(values) { di: DialogInterface, position: Int ->
                try {
                    di.dismiss()
                }catch (e: Exception){
                    FL.e(TAG, "Error dismissing dialog: " + e.message)
                }
                transferLineCallback?.onValueChosen(position)
            }
            val dialog = builder.create()
            dialog.show()
        }catch (e: Exception){
            FL.e(TAG, "Error showing dialog: " + e.message)
        }
    }

    private const val TAG = "DialogTransferLine"
}
