/*
 * After the device boots, and only if the stored preferences say the user is authenticated, this
 * resets the SIP registration flag and marks the start as coming from boot. It then launches the
 * initialization activity in a new task, which is needed because a receiver's context is not an
 * activity.
 */
package com.ixrivik.android.broadcastreceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bosphere.filelogger.FL
import com.ixrivik.android.activity.InitializationActivity
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.util.Flags
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BroadcastReceiverOnBootComplete : BroadcastReceiver(), KoinComponent {
	private val prefs: IxrivikPreferences by inject()

	override fun onReceive(context: Context, intent: Intent) {
		FL.i("BOOT", "BOOT BroadcastReceiverOnBootComplete received")
		if (prefs.isAuthenticated) {
			FL.i("BOOT", "BOOT BroadcastReceiverOnBootComplete received & AUTH")
			prefs.isSipRegistered = false
			Flags.fromBoot = true

			val startIntent = Intent(context, InitializationActivity::class.java)
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			context.startActivity(startIntent)
		}
	}
}
