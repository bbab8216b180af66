/*
 * Shows a title-less dialog with a transparent window background, built from the same layout as
 * the two-option dialog, with an extra third option row switched on. It fills in title, subtitle
 * and three option labels, then wires one shared click listener to the three options and the
 * cancel view. That listener dismisses the dialog and passes BUTTON1, BUTTON2, BUTTON3 or CANCEL
 * to the optional callback, based on the clicked view's id. Only the first label can be tinted
 * red, when it equals the localized delete text.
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
 * Dialogs with 4 options.
 */
class Dialog4Buttons {

    /**
     * Codes run 1 to 4, with CANCEL being 4. A caller must compare against this class's constants,
     * because the same number means a different choice in the sibling dialogs.
     */
    companion object INSTANCE {

        /** Constant used to return the button 1 choice. */
        val BUTTON1 = 1

        /** Constant used to return the button 2 choice. */
        val BUTTON2 = 2

        /** Constant used to return the button 3 choice. */
        val BUTTON3 = 3

        /** Constant used to return the Cancel choice. */
        val CANCEL = 4

        /** Shows a dialog with 4 options. */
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

            // Button 3 string.
            button3: String,

            // Callback to report data back to parent.
            transferLineCallback: TransferLineCallback?,
        ): Dialog {

            // Order matters: the feature request has to come before setContentView, and the
            // lookups below need the layout already inflated.
            val dialog = Dialog(context).also {
                it.requestWindowFeature(Window.FEATURE_NO_TITLE)
                it.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                it.setContentView(R.layout.dialog_create_conference)
            }

            // The third option and its divider line are forced visible here. The two-option dialog
            // never touches them, so there they keep whatever visibility the layout gives them.
            dialog.findViewById<TextView>(R.id.button3).visibility = View.VISIBLE
            dialog.findViewById<View>(R.id.button3Line).visibility = View.VISIBLE

            // Populate the labels.
            dialog.findViewById<TextView>(R.id.title).text = title
            dialog.findViewById<TextView>(R.id.subtitle).text = subtitle
            dialog.findViewById<TextView>(R.id.withActiveCalls).text = button1
            dialog.findViewById<TextView>(R.id.withSomeoneElse).text = button2
            dialog.findViewById<TextView>(R.id.button3).text = button3

            // Unlike the two-option dialog, there is no text-size parameter and no drafts-delete
            // check. Only button 1 is compared, exactly and case-sensitively.
            val deleteText = context.getString(R.string.delete)

            if (button1.contentEquals(deleteText)) {
                dialog.findViewById<TextView>(R.id.withActiveCalls)
                    .setTextColor(context.getColor(R.color.wallboard_red))
            }

            // The dialog closes first, and the callback, if any, runs afterwards. Each option id
            // maps to its constant, and the cancel view falls through to else. For example,
            // tapping button3 sends 3, and tapping cancel sends 4.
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
                        else -> transferLineCallback.onValueChosen(CANCEL)
                    }
                }
            }

            // All four views share one listener. Back press or other dismissal never reaches it,
            // so no code is reported then.
            dialog.findViewById<TextView>(R.id.cancel).setOnClickListener(listener)
            dialog.findViewById<TextView>(R.id.withActiveCalls).setOnClickListener(listener)
            dialog.findViewById<TextView>(R.id.withSomeoneElse).setOnClickListener(listener)
            dialog.findViewById<TextView>(R.id.button3).setOnClickListener(listener)

            // The dialog is shown before it is returned. The caller needs no further setup.
            dialog.show()

            return dialog
        }
    }
}
