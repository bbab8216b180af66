/*
 * Singleton receiver that, once registered, reacts to airplane-mode changes by reading the current
 * global setting rather than the intent. When the setting is on, it stops the running SIP service
 * instance, if there is one. When it is off, it asks SIPManager to toggle the SIP service using
 * the stored preferences and the capability call strategy. register and unregister catch and log
 * any exception, so a repeated or missing registration only produces a log line.
 */
package com.ixrivik.android.broadcastreceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import com.bosphere.filelogger.FL
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.sip.SIPManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object BroadcastReceiverAirplaneMode : BroadcastReceiver(), KoinComponent {
    private val ixrivikPreferences: IxrivikPreferences by inject()
    private val capabilityPreferences: CapabilityPrefs by inject()
    val TAG = BroadcastReceiverAirplaneMode::class.java.canonicalName

    override fun onReceive(context: Context, intent: Intent) {
        if (isAirplaneModeOn(context)) {
            FL.i(TAG, "BroadcastReceiverAirplaneMode ON")
            SIPManager.instance?.stopSelf()
        } else {
            FL.i(TAG, "BroadcastReceiverAirplaneMode OFF")
            SIPManager.toggleSipService(context, ixrivikPreferences, capabilityPreferences.callStrategy, false)
        }
    }

    fun isAirplaneModeOn(context: Context): Boolean {
        // Reads the global setting with a default of 0, so an absent value counts as off and any
        // nonzero value counts as on.
        return Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
    }

    /**
     * Start listening to Airplane mode changes
     */
    fun register(context: Context) {
        try {
            FL.i(TAG, "BroadcastReceiverAirplaneMode register")
            val intentFilter = IntentFilter()
            intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
            context.registerReceiver(this, intentFilter)
        } catch (e: Exception) {
            FL.i(TAG, "Error: BroadcastReceiverAirplaneMode register failed: " + e.localizedMessage)
        }
    }

    fun unregister(context: Context) {
        try {
            FL.i(TAG, "BroadcastReceiverAirplaneMode unregister")
            context.unregisterReceiver(this)
        } catch (e: Exception) {
            FL.i(TAG, "Error: BroadcastReceiverAirplaneMode unregister failed: " + e.localizedMessage)
        }
    }
}
