/*
 * Handles a closed invite by deleting its session first and then broadcasting an update for the
 * call.
 */
package com.ixrivik.android.sip

internal class OnInviteClosedRunnable(
    private val callId: String,
    private val sipManager: SIPManager,
    private val sessionId: Long
) : Runnable {
    override fun run() {
        sipManager.deleteSession(sessionId)
        sipManager.broadcastCallUpdated(callId)
    }
}
