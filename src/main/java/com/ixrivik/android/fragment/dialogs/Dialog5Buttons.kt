/*
 * Shows a title-less dialog with a transparent window background, using the same layout as the
 * smaller option dialogs with both the third and fourth option rows made visible. It sets the
 * title, subtitle and four option labels, and tints the first label red when it equals the
 * localized delete text. One click listener is attached to the four options and the cancel view.
 * It dismisses the dialog and then sends BUTTON1 to BUTTON4 or CANCEL to the optional callback,
 * chosen by the clicked view's id.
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
 * Dialogs with 5 options.
 */
class Dialog5Buttons {

    /**
     * Codes run 1 to 5, with CANCEL being 5. The four-option dialog uses 4 for cancel and the
     * two-option dialog uses 3, so results must be read with this class's constants.
     */
    companion object INSTANCE {

        /** Constant used to return the button 1 choice. */
        val BUTTON1 = 1

        /** Constant used to return the button 2 choice. */
        val BUTTON2 = 2

        /** Constant used to return the button 3 choice. */
        val BUTTON3 = 3

        /** Constant used to return the button 4 choice. */
        val BUTTON4 = 4

        /** Constant used to return the Cancel choice. */
        val CANCEL = 5

        /** Shows a dialog with 5 options. */
        fun newInstance(
            // Activity context.
            context: Context,

            // Title string.
            titleText: String,

            // Subtitle string.
            subtitle: String,

            // Button 1 string.
            button1: String,

            // Button 2 string.
            button2: String,

            // Button 3 string.
            button3: String,

            // Button 4 string.
            button4: String,

            // Callback to report data back to parent.
            transferLineCallback: TransferLineCallback?,
        ): Dialog {

            // The no-title request must precede setContentView, and every view lookup below relies
            // on that content view.
            val dialog = Dialog(context).also {
                it.requestWindowFeature(Window.FEATURE_NO_TITLE)
                it.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                it.setContentView(R.layout.dialog_create_conference)
            }

            // Both extra rows and their divider lines are made visible here. The smaller dialogs
            // leave these views at the layout's own visibility.
            dialog.findViewById<TextView>(R.id.button3).visibility = View.VISIBLE
            dialog.findViewById<View>(R.id.button3Line).visibility = View.VISIBLE
            dialog.findViewById<TextView>(R.id.button4).visibility = View.VISIBLE
            dialog.findViewById<View>(R.id.button4Line).visibility = View.VISIBLE

            // Populate the labels.
            dialog.findViewById<TextView>(R.id.title).text = titleText
            dialog.findViewById<TextView>(R.id.subtitle).text = subtitle
            dialog.findViewById<TextView>(R.id.withActiveCalls).text = button1
            dialog.findViewById<TextView>(R.id.withSomeoneElse).text = button2
            dialog.findViewById<TextView>(R.id.button3).text = button3
            dialog.findViewById<TextView>(R.id.button4).text = button4

            // Only button 1 gets the red tint, and only on an exact, case-sensitive match with the
            // localized delete text. There is no drafts-delete check and no text-size option here.
            val deleteText = context.getString(R.string.delete)

            if (button1.contentEquals(deleteText)) {
                dialog.findViewById<TextView>(R.id.withActiveCalls)
                    .setTextColor(context.getColor(R.color.wallboard_red))
            }

            // Every tap on a wired view dismisses the dialog, whether or not a callback was given.
            // The when compares the clicked id with each option view's id in turn. For example,
            // tapping button4 sends 4, and the cancel view falls to else and sends 5.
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
                        dialog.findViewById<TextView>(R.id.button3).id -> transferLineCallback.onValueChosen(
                            BUTTON3
                        )
                        dialog.findViewById<TextView>(R.id.button4).id -> transferLineCallback.onValueChosen(
                            BUTTON4
                        )
                        else -> transferLineCallback.onValueChosen(CANCEL)
                    }
                }
            }

            // Five views share this listener. Leaving the dialog by back press or any other path
            // skips it, so the callback gets no value in that case.
            dialog.findViewById<TextView>(R.id.cancel).setOnClickListener(listener)
            dialog.findViewById<TextView>(R.id.withActiveCalls).setOnClickListener(listener)
            dialog.findViewById<TextView>(R.id.withSomeoneElse).setOnClickListener(listener)
            dialog.findViewById<TextView>(R.id.button3).setOnClickListener(listener)
            dialog.findViewById<TextView>(R.id.button4).setOnClickListener(listener)

            // The dialog is already visible when it is returned, so the caller can use it to
            // dismiss it programmatically.
            dialog.show()

            return dialog
        }
    }
}
