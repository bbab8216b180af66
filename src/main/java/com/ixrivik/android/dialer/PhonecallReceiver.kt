package com.ixrivik.android.dialer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import java.util.Date

abstract class PhonecallReceiver : BroadcastReceiver() {
    
    override fun onReceive(context: Context, intent: Intent) {
        //We listen to two intents.  The new outgoing call only tells us of an outgoing call.  We use it to get the number.
        if (intent.action == "android.intent.action.NEW_OUTGOING_CALL") {
            // The outgoing broadcast only stores the number; the state callback that follows
            // reports it.
            savedNumber = intent.extras?.getString("android.intent.extra.PHONE_NUMBER")
        } else {
            val stateStr = intent.extras?.getString(TelephonyManager.EXTRA_STATE)
            val number = intent.extras?.getString(TelephonyManager.EXTRA_INCOMING_NUMBER)
            // An absent or unrecognised state string leaves 0, which equals CALL_STATE_IDLE and so
            // is handled as idle.
            var state = 0
            when (stateStr) {
                TelephonyManager.EXTRA_STATE_IDLE -> state = TelephonyManager.CALL_STATE_IDLE
                TelephonyManager.EXTRA_STATE_OFFHOOK -> state = TelephonyManager.CALL_STATE_OFFHOOK
                TelephonyManager.EXTRA_STATE_RINGING -> state = TelephonyManager.CALL_STATE_RINGING
            }

            onCallStateChanged(context, state, number)
        }
    }

    open fun onIncomingCallStarted(ctx: Context, number: String?, start: Date?) {}
    open fun onOutgoingCallStarted(ctx: Context, number: String?, start: Date?) {}
    open fun onIncomingCallEnded(ctx: Context, number: String?, start: Date?, end: Date?) {}
    open fun onOutgoingCallEnded(ctx: Context, number: String?, start: Date?, end: Date?) {}
    open fun onMissedCall(ctx: Context, number: String?, start: Date?) {}

    //Deals with actual events
    fun onCallStateChanged(context: Context, state: Int, number: String?) {
        // Repeated broadcasts of the same state are dropped, so each transition fires at most one
        // callback.
        if (lastState == state) {
            return
        }
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                isIncoming = true
                callStartTime = Date()
                savedNumber = number
                onIncomingCallStarted(context, number, callStartTime)
            }

            // Offhook straight after ringing is an answered incoming call, already reported at
            // ringing, so only other offhook transitions count as outgoing starts.
            TelephonyManager.CALL_STATE_OFFHOOK -> if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                isIncoming = false
                callStartTime = Date()
                onOutgoingCallStarted(context, savedNumber, callStartTime)
            }

            // Ringing then idle with no offhook counts as missed; otherwise isIncoming, set at
            // ringing or offhook, picks the ended callback.
            TelephonyManager.CALL_STATE_IDLE -> //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                    onMissedCall(context, savedNumber, callStartTime)
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber, callStartTime, Date())
                } else {
                    onOutgoingCallEnded(context, savedNumber, callStartTime, Date())
                }
        }
        // Updated after the callbacks so they can still compare against the previous state.
        lastState = state

    }

    companion object {
        //The receiver will be recreated whenever android feels like it.  We need a static variable to remember data between instantiations
        private var lastState = TelephonyManager.CALL_STATE_IDLE
        private var callStartTime: Date? = null
        private var isIncoming = false
        private var savedNumber: String? = null  //because the passed incoming is only valid in ringing

    }
}
