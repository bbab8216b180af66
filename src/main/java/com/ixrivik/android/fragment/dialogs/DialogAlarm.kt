/*
 * Shows an alarm's title and message in a non-cancelable dialog with one stop button.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.ixrivik.android.R
import com.ixrivik.android.model.AlarmMessage

class DialogAlarm : BaseDialogFragment() {

	override fun initRootView(view: ViewGroup): ViewGroup {
		val alarmview = super.initRootView(view)
		// Uses a fixed English label when no context is attached.
		val buttonStopAlarm = context?.resources?.getString(R.string.stop_alarm) ?: "Stop Alarm"
		// The stop button has no extra action of its own
		initPositiveButton(alarmview, buttonStopAlarm, View.OnClickListener { })
		return alarmview
	}

	companion object {
		fun newInstance(context: Context, alarmMessage: AlarmMessage): DialogAlarm {
			val dialog = DialogAlarm()
			// A null title falls back to the default alarm title string, and a null message
			// becomes an empty string.
			val title = alarmMessage.title ?: context.getString(R.string.alarm_title)
			dialog.setTitle(title)
			dialog.setMessage(alarmMessage.message ?: "")
			dialog.isCancelable = false
			return dialog
		}
	}
}
