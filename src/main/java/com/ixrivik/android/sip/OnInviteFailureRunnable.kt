/*
 * Handles a failed invite by deleting its session and then broadcasting an update for the call;
 * this run method does not read the code, reason or SIP message.
 */
package com.ixrivik.android.sip

internal class OnInviteFailureRunnable(
    private val callId: String,
    private val sipManager: SIPManager,
    private val code: Int,
    private val reason: String,
    private val sipMessage: String,
    private val sessionId: Long
) : Runnable {

    override fun run() {
        sipManager.deleteSession(sessionId)
        sipManager.broadcastCallUpdated(callId)
    }
}
