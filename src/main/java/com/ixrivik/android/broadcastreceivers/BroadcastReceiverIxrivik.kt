/*
 * Receives broadcasts and, when the action equals the ALARM name built from the package prefix,
 * invokes a single listener held in the companion object. The listener is one-shot: stopAlarm
 * calls it and then clears it. A later alarm broadcast does nothing until setStopAlarmListener is
 * called again, and setting a new listener replaces the old one.
 */
package com.ixrivik.android.broadcastreceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BroadcastReceiverIxrivik : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action: String = intent.action ?: ""
        if (action == IxrivikBroadcastAction.ALARM.action) {
            stopAlarm()
        }
    }

    enum class IxrivikBroadcastAction {
        ALARM;

        /**
         * Example: ALARM gives "com.ixrivik.android.ALARM".
         */
        val action: String
            get() = PREFIX + name
    }

    interface StopAlarmListener {
        /** Called when the Broadcast is received.  */
        fun stopAlarm()
    }

    companion object {
        val PREFIX: String = "com.ixrivik.android."


        private var stopAlarmListeners: StopAlarmListener? = null

        fun setStopAlarmListener(listener: StopAlarmListener) {
            stopAlarmListeners = listener
        }

        fun stopAlarm() {
            if (stopAlarmListeners != null) {
                stopAlarmListeners!!.stopAlarm()
                stopAlarmListeners = null
            }
        }
    }
}
