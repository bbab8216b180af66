/*
 * Builds and shows a title-less dialog with a transparent window background from a shared layout.
 * It fills in a title, a subtitle and two option labels, and reports the tapped choice through an
 * optional callback. One click listener serves both option views and the cancel view. It dismisses
 * the dialog, then maps the clicked view's id to BUTTON1, BUTTON2 or CANCEL. Option labels that
 * exactly match certain localized delete strings are drawn in red.
 */
package com.ixrivik.android.fragment.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.TextView
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.TransferLineCallback

/**
 * Dialogs with 3 options.
 */
class Dialog3Buttons {

    /**
     * The result codes live beside the factory so callers compare the value passed to
     * onValueChosen against these names. CANCEL is 3 here, while the four- and five-option dialogs
     * use other numbers for cancel.
     */
    companion object INSTANCE {

        /** Constant used to return the button 1 choice. */
        val BUTTON1 = 1

        /** Constant used to return the button 2 choice. */
        val BUTTON2 = 2

        /** Constant used to return the canceled choice. */
        val CANCEL = 3

        /** Shows a dialog with 3 options. */
        fun newInstance(
            // Activity context.
            context: Context,

            // Title string.
            title: String,

            // Subtitle string.
            subtitle: String,

            // Button 1 string.
            button1: String,

            // Button 2 string.
            button2: String,

            // Optional text size.
            textSize: Float?,

            // Callback to report data back to parent.
            transferLineCallback: TransferLineCallback?,
        ): Dialog {

            // The no-title feature must be requested before setContentView, and every findViewById
            // below needs the content view set here first.
            val dialog = Dialog(context).also {
                it.requestWindowFeature(Window.FEATURE_NO_TITLE)
                it.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                it.setContentView(R.layout.dialog_create_conference)
            }

            dialog.findViewById<TextView>(R.id.title).text = title
            dialog.findViewById<TextView>(R.id.subtitle).text = subtitle
            dialog.findViewById<TextView>(R.id.withActiveCalls).text = button1
            dialog.findViewById<TextView>(R.id.withSomeoneElse).text = button2

            // A null size leaves both option views at the layout's size. Title, subtitle and
            // cancel views are never resized.
            if (textSize != null) {
                dialog.findViewById<TextView>(R.id.withActiveCalls).textSize = textSize
                dialog.findViewById<TextView>(R.id.withSomeoneElse).textSize = textSize
            }

            val deleteDraftsText = context.getString(R.string.dialog_drafts_delete)

            // The match is exact and case-sensitive against the localized text, so a label that
            // differs only in case or spacing keeps its normal colour. Only button 2 is checked
            // against the drafts-delete text.
            if (button2.contentEquals(deleteDraftsText)) {
                dialog.findViewById<TextView>(R.id.withSomeoneElse)
                    .setTextColor(context.getColor(R.color.wallboard_red))
            }

            val deleteText = context.getString(R.string.delete)

            // Button 1 is checked against the plain delete text instead, so both options can turn
            // red at once.
            if (button1.contentEquals(deleteText)) {
                dialog.findViewById<TextView>(R.id.withActiveCalls)
                    .setTextColor(context.getColor(R.color.wallboard_red))
            }

            // The dialog is dismissed before the null check, so any tap on a wired view closes it
            // even when there is no callback. Any other id, in practice the cancel view, yields
            // CANCEL. For example, tapping withSomeoneElse sends 2.
            val listener = View.OnClickListener {

                dialog.dismiss()

                if (transferLineCallback != null) {
                    when (it.id) {
                        dialog.findViewById<TextView>(R.id.withActiveCalls).id -> transferLineCallback.onValueChosen(
                            BUTTON1
                        )
                        dialog.findViewById<TextView>(R.id.withSomeoneElse).id -> transferLineCallback.onValueChosen(
                            BUTTON2
                        )
                        else -> transferLineCallback.onValueChosen(CANCEL)
                    }
                }
            }

            // Only these three views report a choice. Closing the dialog any other way bypasses
            // this listener, so the callback is not called.
            dialog.findViewById<TextView>(R.id.cancel).setOnClickListener(listener)
            dialog.findViewById<TextView>(R.id.withActiveCalls).setOnClickListener(listener)
            dialog.findViewById<TextView>(R.id.withSomeoneElse).setOnClickListener(listener)

            // The returned dialog is already showing, so the caller only keeps it if it needs to
            // dismiss it later.
            dialog.show()

            return dialog
        }
    }
}
