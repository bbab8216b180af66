/*
 * Keeps the app's shared CallManager, caller-ID handler and preferences in step with the telecom
 * framework's call events. When a call is added, the service records it, holds any SIP sessions
 * and registers a per-call callback. It then brings up IncomingCallActivity. That callback turns
 * each state change into a CallManager refresh and local broadcasts. Removing the last call
 * detaches the service and resets contact state; otherwise the first remaining call is promoted.
 * Audio route changes reach subscribers through a subject that keeps the latest value.
 */
package com.ixrivik.android.dialer

import android.content.Intent
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bosphere.filelogger.FL
import com.ixrivik.android.activity.IncomingCallActivity
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.timer.IxrivikContactResetTimer
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.IxrivikNotifications
import com.ixrivik.android.util.communication.IxrivikContactManager
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class IxrivikCallService : InCallService(), KoinComponent {

    companion object {
        private const val TAG = "IxrivikCallService"
    }

    val prefs: IxrivikPreferences by inject()
    val callScreenHandler: CallScreenHandler by inject()
    val callManager: CallManager by inject()
    val ixrivikNotifications: IxrivikNotifications by inject()
    private val ixrivikContactManager: IxrivikContactManager by inject()
    private val ixrivikContactResetTimer: IxrivikContactResetTimer by inject()

    /**
     * Because the backing BehaviorSubject caches its last value, a new subscriber gets the current
     * audio state at once. LATEST drops intermediate states when a consumer falls behind.
     */
    fun observeAudioState(): Flowable<CallAudioState> = audioStatePublisher.toFlowable(BackpressureStrategy.LATEST)

    override fun onCanAddCallChanged(canAddCall: Boolean) {
        super.onCanAddCallChanged(canAddCall)
        FL.i(TAG, "onCanAddCallChanged()::$canAddCall")
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)

        // The contact reset timer is stopped on every added call. It is stopped again, and
        // contacts are reset, only when the last call is removed.
        ixrivikContactResetTimer.stop()

        FL.i(TAG, "onCallAdded()::" + call)
        callManager.callService = this
        callScreenHandler.callersList = null
        callManager.newCall = call
        // Caller-ID data is cleared only for incoming calls without keepAddressable. The flag is
        // reset right after, so it spares only this one call.
        if (call.isIncoming() && !callManager.keepAddressable) {
            callScreenHandler.callAddressable = null
            callScreenHandler.clearCallerIDData("0")
        }
        callManager.keepAddressable = false

        callManager.onAddCall(call)
        prefs.isGSMCall = true
        // If any SIP sessions remain after the failed ones are cleared, holdAllExceptCallID is
        // called with null.
        val sipManager = SIPManager.instance
        if (sipManager != null) {
            sipManager.clearFailedSessions()
            if (sipManager.sessionCount > 0) {
                sipManager.holdAllExceptCallID(null)
            }
        }

        call.registerCallback(callCallback)
        val intent = Intent(this, IncomingCallActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)

        callManager.updateCall(call)
        // A second refresh is scheduled 1000 ms later, in addition to the immediate updateCall.
        callManager.updateDelayed(this, 1000, false)
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        FL.i(TAG, "onCallRemoved()::" + call)
        callManager.onRemoveCall(call)
        // myCalls is read after onRemoveCall, so a size of 0 means the removed call was the last
        // one.
        if (callManager.myCalls.size == 0) {
            callManager.callService = null
            prefs.isGSMCall = true
            call.unregisterCallback(callCallback)
            callManager.updateCall(null)
            ixrivikNotifications.cancelNotificationsFromIncomingCallActivity()
            val localBroadcast = LocalBroadcastManager.getInstance(this)
            localBroadcast.sendBroadcast(Intent(Flags.CLOSE_INCOMING_ACTIVITY))

            ixrivikContactResetTimer.stop()
            ixrivikContactManager.reset()

        } else {
            // The first remaining call becomes the current one. The answer view is dropped only
            // when the removed call was the most recently added one.
            callManager.updateCall(callManager.myCalls[0])
            val localBroadcast = LocalBroadcastManager.getInstance(this)
            localBroadcast.sendBroadcast(Intent(Flags.REMOVE_CALLS))
            if (call == callManager.newCall) {
                localBroadcast.sendBroadcast(Intent(Flags.REMOVE_CALLS_ANSWER_VIEW))
            }
            localBroadcast.sendBroadcast(Intent(Flags.UPDATE_CALLS))
        }
    }

    override fun onCallAudioStateChanged(audioState: CallAudioState?) {
        FL.i(TAG, "onCallAudioStateChanged()::$audioState")
        // Null audio states are skipped, so the subject never emits null.
        audioState?.let {
            audioStatePublisher.onNext(audioState)
        }
    }


    private val audioStatePublisher: BehaviorSubject<CallAudioState> = BehaviorSubject
            .create()

    /**
     * Shared by every added call. Each state change refreshes CallManager and broadcasts
     * UPDATE_CALLS, and also STOP_ANIMATIONS when the call is active.
     */
    private val callCallback: Call.Callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            Log.i(TAG, "onStateChanged()::${call}, new state = $state")
            callManager.updateCall(call)
            val localBroadcast = LocalBroadcastManager.getInstance(this@IxrivikCallService)
            val ixrivikCall = call.toGsmCall(this@IxrivikCallService)
            if (ixrivikCall.status == GsmCall.Status.ACTIVE) {
                localBroadcast.sendBroadcast(Intent(Flags.STOP_ANIMATIONS))
            }
            localBroadcast.sendBroadcast(Intent(Flags.UPDATE_CALLS))
            // States are keyed by the cleaned number, not by the Call object, so two calls with
            // the same handle share one entry.
            val phoneCall = getPhoneCall(call)
            // Mute state is sent for a call seen for the first time, or one that turned
            // active after ringing, dialing or being disconnected
            if (callManager.hashmapPreviousState.containsKey(phoneCall)) {
                if (!callManager.hashmapPreviousState.containsKey(phoneCall)) {
                    callManager.hashmapPreviousState[phoneCall] = state
                    return
                } else if (callManager.hashmapPreviousState[phoneCall] == Call.STATE_RINGING
                        || callManager.hashmapPreviousState[phoneCall] == Call.STATE_DIALING || callManager.hashmapPreviousState[phoneCall] == Call.STATE_DISCONNECTED) {
                    if (call.toGsmCall(this@IxrivikCallService).status == GsmCall.Status.ACTIVE) localBroadcast.sendBroadcast(Intent(Flags.SET_MUTE))
                    callManager.hashmapPreviousState[phoneCall] = state
                } else {
                    // Any other previous state just records the new one without a mute broadcast.
                    callManager.hashmapPreviousState[phoneCall] = state
                }
            } else {
                localBroadcast.sendBroadcast(Intent(Flags.SET_MUTE))
                callManager.hashmapPreviousState[phoneCall] = state
            }
        }
    }

    /**
     * Example: tel:%2B123 gives 123, and tel:456 gives 456. A null details or handle becomes the
     * string "null" through Kotlin's nullable toString.
     */
    private fun getPhoneCall(call: Call): String {
        val handle = call.details?.handle.toString()
        val phoneCall = handle.replace("tel:%2B", "").replace("tel:", "")
        return phoneCall.trim()
    }
}
