/*
 * Each action override forwards to the SIPManager singleton by call id, doing nothing when there
 * is no instance. The ringing flag links onShowIncomingCallUi to onStateChanged: ringing started
 * there is stopped on the first state other than ringing. Koin supplies the context, notifications
 * and audio handler lazily, on first use.
 */
package com.ixrivik.android.voip

import android.content.Context
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle

import com.ixrivik.android.R
import com.ixrivik.android.dialer.CallAudioHandler
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.IxrivikNotifications

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * One SIP call as Telecom sees it. Its phone account handle (put into the extras by
 * IxrivikConnectionService) carries the SIP call id. Actions from the system UI go to SIPManager;
 * an incoming call is shown by the SIP call notification (to IncomingCallActivity) and rings;
 * once disconnected, the connection leaves the service's map and its phone account is removed.
 */
class IxrivikConnection : Connection(), KoinComponent {

    private val context: Context by inject()
    private val ixrivikNotifications: IxrivikNotifications by inject()
    private val callAudioHandler: CallAudioHandler by inject()
    /**
     * True only between the start of ringing and the first state change away from ringing.
     */
    private var ringing = false

    @get:JvmName("getSipPhoneAccountHandle") // android-all has Connection.getPhoneAccountHandle()
    val phoneAccountHandle: PhoneAccountHandle?
        get() = extras?.getParcelable(IxrivikConnectionService.EXTRA_PHONE_ACCOUNT_HANDLE)

    val callId: String
        get() = phoneAccountHandle?.id ?: ""

    override fun onShowIncomingCallUi() {
        ixrivikNotifications.showCustomIncomingSIPCall(context, context.getString(R.string.incoming_call_handler_notif_title), callerDisplayName, null)
        callAudioHandler.startVibrating()
        callAudioHandler.playIncomingRinging()
        // Set after the sounds start, so onStateChanged knows there is vibration and ringing to
        // stop.
        ringing = true
    }

    override fun onAnswer() {
        SIPManager.instance?.answerCallFromSIPHandler(callId)
    }

    /**
     * Rejecting and disconnecting both end the SIP call the same way.
     */
    override fun onReject() {
        SIPManager.instance?.hangupCall(callId)
    }

    override fun onDisconnect() {
        SIPManager.instance?.hangupCall(callId)
    }

    override fun onHold() {
        SIPManager.instance?.holdCall(callId, true)
    }

    override fun onUnhold() {
        SIPManager.instance?.holdCall(callId, false)
    }

    /**
     * An aborted connection is marked cancelled and destroyed here without a call to SIPManager.
     */
    override fun onAbort() {
        setDisconnected(DisconnectCause(DisconnectCause.CANCELED))
        destroy()
    }

    override fun onStateChanged(state: Int) {
        // The call that rang stops ringing once it is answered, rejected or ended.
        if (ringing && state != STATE_RINGING) {
            ringing = false
            callAudioHandler.stopVibrating()
            callAudioHandler.stopIncomingRinging()
        }
        // Cleanup runs for any path that reaches the disconnected state, after ringing has been
        // stopped above.
        if (state == STATE_DISCONNECTED) {
            IxrivikConnectionService.removeConnection(this)
            IxrivikConnectionService.unregisterPhoneAccount(context, phoneAccountHandle)
        }
    }
}
