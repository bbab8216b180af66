/*
 * Turns the phone call events raised by PhonecallReceiver into app actions: a start only records
 * the context, while the end of an incoming or outgoing call and a missed call each send
 * CLOSE_INCOMING_ACTIVITY.
 */
package com.ixrivik.android.dialer

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.logging.Log

import java.util.Date

class CallReceiver : PhonecallReceiver() {

    /**
     * Last context handed to a callback; closeActivity overwrites it before use.
     */
    var context: Context? = null

    override fun onIncomingCallStarted(ctx: Context, number: String?, start: Date?) {
        Log.i("CallReceiver", "Call onIncomingCallStarted")
        context = ctx
    }

    override fun onOutgoingCallStarted(ctx: Context, number: String?, start: Date?) {
        Log.i("CallReceiver", "Call onOutgoingCallStarted")
        context = ctx
    }

    override fun onIncomingCallEnded(ctx: Context, number: String?, start: Date?, end: Date?) {
        Log.i("CallReceiver", "Call onIncomingCallEnded")

        closeActivity(ctx)
    }

    override fun onOutgoingCallEnded(
        ctx: Context,
        number: String?,
        start: Date?,
        end: Date?
    ) {
        Log.i("CallReceiver", "Call onOutgoingCallEnded")

        closeActivity(ctx)
    }

    override fun onMissedCall(ctx: Context, number: String?, start: Date?) {
        Log.i("CallReceiver", "Call onMissedCall")

        closeActivity(ctx)
    }

    private fun closeActivity(ctx: Context?){

        context = ctx

        // All three callers pass a non-null Context, so the !! holds; LocalBroadcastManager
        // delivers only within this app's process.
        val localBroadcastManager = LocalBroadcastManager.getInstance(context!!)
        localBroadcastManager.sendBroadcast(Intent(Flags.CLOSE_INCOMING_ACTIVITY))

    }
}
