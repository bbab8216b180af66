package com.ixrivik.android.broadcastreceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.logging.Log
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BroadcastReceiverAction : BroadcastReceiver(), KoinComponent {

	private val prefs: IxrivikPreferences by inject()

	override fun onReceive(context: Context, intent: Intent) {
		// The command travels as an "action" extra rather than the intent action. Unknown values
		// are only logged, and a missing extra skips dispatch entirely.
		val action = intent.getStringExtra("action")
		if (action != null) {
			if (action.contentEquals("hangup")) {
				val broadcaster = LocalBroadcastManager.getInstance(context)
				// A GSM hangup is sent as an in-process local broadcast, so only receivers inside
				// this app see it.
				broadcaster.sendBroadcast(Intent(Flags.HANGUP_GSM_BROADCAST))
			} else if (action.contentEquals("hangupSIP")) {
				// Flag set before the SIP hangup is requested. If no SIPManager instance exists,
				// only the flag changes.
				prefs.isGSMCall = true
				SIPManager.instance?.hangupCall(prefs.SIPcallerId)
			} else {
				Log.w("BroadcastReceiverAction", "onReceive()::Unsupported action: $action")
			}
		}
		// Sent even for unknown or missing actions, so the system dialogs close whatever was tapped.
		// From API 31 the system closes them itself and an app targeting 31+ may not send this.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
	}
}
