/*
 * When run, it clears failed SIP sessions on the given manager and then refreshes the activity's
 * calls.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.sip.SIPManager
import kotlin.jvm.internal.Ref

class UpdateCallsRunnable(private val manager: SIPManager, private val activity: IncomingCallActivity, private val sessionCount: Ref.IntRef, private val array: ArrayList<Any>) : Runnable {
    override fun run() {
        manager.clearFailedSessions()
        activity.updateCalls()
    }
}
