package com.ixrivik.android.fragment.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.ActivityToFragmentCommunicationCallback
import com.ixrivik.android.util.SoftKeyboard
import com.ixrivik.android.util.conversion.UriFormatter
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DialogCallConfirmation {
	companion object : KoinComponent {
		val softKeyboard: SoftKeyboard by inject()
		val uriFormatter: UriFormatter by inject()

		/**
		 * BUTTON1, BUTTON2 and CANCEL are not used by the code in this class.
		 */
		val BUTTON1 = 1
		val BUTTON2 = 2
		val CANCEL = 3

		/**
		 * Displays a dialog to confirm the number to call
		 *
		 * @param context the context to show the dialog in
		 * @param data the uri holding the phone number
		 * @param activityToFragmentCommunicationCallback receives the confirmed number
		 */
		fun newInstance(context: Context, data: String, activityToFragmentCommunicationCallback: ActivityToFragmentCommunicationCallback): Dialog {
			val sipUrl = uriFormatter.getPhoneNumberFromUri(data)
			val aDialog = Dialog(context)

			aDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

			// Colour 0 is fully transparent, so only the layout's own background is visible.
			aDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
			aDialog.setContentView(R.layout.dialog_call_confirm)
			(aDialog.findViewById<View>(R.id.etNumber) as EditText).setText(sipUrl.number!!.trim())

			// Handle the Negative Button click
			val negButton = aDialog.findViewById<View>(R.id.dialog_button_negative) as ImageView
			negButton.setOnClickListener { dismiss(aDialog) }

			// Handle the Negative X click
			val negXButton = aDialog.findViewById<View>(R.id.dialog_title_close_icon) as ImageView
			negXButton.setOnClickListener { dismiss(aDialog) }

			// Handle the Positive Button click
			val posButton = aDialog.findViewById<View>(R.id.dialog_button_positive) as ImageView
			posButton.setOnClickListener {
				// Dismissing first hides the keyboard; the EditText stays readable afterwards
				// since the dialog is only dismissed, not cleared.
				dismiss(aDialog)

				val number = (aDialog.findViewById<View>(R.id.etNumber) as EditText).text.toString()
				// The edited text is sent, not the parsed number, so user changes are kept.
				activityToFragmentCommunicationCallback.sendData(number.trim())
			}

			aDialog.show()

			return aDialog
		}

		/**
		 * All three close paths go through here so the soft keyboard is always hidden with the
		 * dialog.
		 */
		fun dismiss(dialog: Dialog) {
			val et: EditText = dialog.findViewById<View>(R.id.etNumber) as EditText
			softKeyboard.hide(et)

			dialog.dismiss()
		}
	}
}
