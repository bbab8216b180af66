/*
 * Builds and immediately shows a plain platform Dialog, not a fragment, offering two choices after
 * a provisioning error. The button with id withActiveCalls carries the OK text and reports MANUAL.
 * The button with id withSomeoneElse carries the cancel text and reports TRY_AGAIN. Any failure
 * while building or showing yields null instead of a dialog.
 */
package com.ixrivik.android.fragment.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.TextView

import com.ixrivik.android.R
import com.ixrivik.android.interfaces.TransferLineCallback

object DialogProvisioningError {
    /**
     * Values passed to TransferLineCallback.onValueChosen to say which button was tapped.
     */
    val TRY_AGAIN = 0
    val MANUAL = 1


    fun newInstance(context: Context, titleText: String, subtitleText: String, OK: String, cancel: String,
                    transferLineCallback: TransferLineCallback?): Dialog? {

        try {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Clears the window background so only what the layout draws itself is visible.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            dialog.setContentView(R.layout.dialog_provisioning_error)

            val title = dialog.findViewById<TextView>(R.id.title)
            title.text = titleText

            val subtitle = dialog.findViewById<TextView>(R.id.subtitle)
            subtitle.text = subtitleText


            val okButton = dialog.findViewById<TextView>(R.id.withActiveCalls)
            okButton.text = OK

            val cancelButton = dialog.findViewById<TextView>(R.id.withSomeoneElse)
            cancelButton.text = cancel


            // One listener serves both buttons. It dismisses the dialog first, then reports the
            // choice by comparing the tapped view's id; a null callback means the tap only
            // dismisses.
            val onClickListener = object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }

                    if (transferLineCallback != null) {
                        val id = view.id

                        // For example, tapping the button labelled with OK sends MANUAL (1), and
                        // tapping the one labelled with cancel sends TRY_AGAIN (0).
                        if (id == dialog.findViewById<TextView>(R.id.withActiveCalls).id) {
                            transferLineCallback.onValueChosen(MANUAL)
                        } else if (id == dialog.findViewById<TextView>(R.id.withSomeoneElse).id) {
                            transferLineCallback.onValueChosen(TRY_AGAIN)
                        }
                    }
                }
            }

            dialog.findViewById<TextView>(R.id.withActiveCalls).setOnClickListener(onClickListener)
            dialog.findViewById<TextView>(R.id.withSomeoneElse).setOnClickListener(onClickListener)

            dialog.show()
            return dialog
        } catch (e: Exception) {
            // Any exception ends here, such as a layout missing one of the looked-up views, so
            // callers must handle a null result.
            return null
        }

    }


}
