/*
 * Builds and shows a title-less dialog asking how to form a conference and reports the choice as
 * one of three integer codes. newInstance fills the subtitle with the participants text and
 * attaches one shared click listener to the three buttons. The listener dismisses the dialog and
 * then maps the clicked view's id to a code for the callback. The dialog is returned already
 * showing.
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

class DialogConferenceCreate {
    companion object INSTANCE {
        /**
         * Codes handed to onValueChosen; callers compare the received value against these
         * constants.
         */
        val WITH_ACTIVE_CALLS = 0
        val WITH_SOMEONE_NEW = 1
        val CANCEL = 2

        fun newInstance(context: Context, participantsString: String, transferLineCallback: TransferLineCallback?): Dialog {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Clears the window background so only the layout's own content is drawn.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setContentView(R.layout.dialog_create_conference)

            dialog.findViewById<TextView>(R.id.subtitle).text = context.getString(
                R.string.calls_message_conference_active_calls,
                participantsString)

            // Dismisses first, then notifies; with a null callback a click only closes the dialog.
            // Any clicked id other than the two option views, including cancel, yields CANCEL.
            val listener = View.OnClickListener {
                if (dialog.isShowing)
                    dialog.dismiss()

                if (transferLineCallback != null) {
                    val selectedChoice = it.id
                    when (selectedChoice) {
                        dialog.findViewById<TextView>(R.id.withActiveCalls).id -> transferLineCallback.onValueChosen(WITH_ACTIVE_CALLS)
                        dialog.findViewById<TextView>(R.id.withSomeoneElse).id -> transferLineCallback.onValueChosen(WITH_SOMEONE_NEW)
                        else -> transferLineCallback.onValueChosen(CANCEL)
                    }
                }
            }

            dialog.findViewById<TextView>(R.id.cancel).setOnClickListener(listener)
            dialog.findViewById<TextView>(R.id.withActiveCalls).setOnClickListener(listener)
            dialog.findViewById<TextView>(R.id.withSomeoneElse).setOnClickListener(listener)

            // Shown here, so callers need not call show on the returned dialog.
            dialog.show()
            return dialog
        }
    }
}
