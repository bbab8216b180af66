/*
 * Routes local broadcasts about SIP calls to a SIPEventHandler and provides helpers that send
 * those broadcasts. Each send helper builds an Intent whose action is one of the EVENT_ constants,
 * puts the call id or other values under the PARAM_ keys, and posts it through
 * LocalBroadcastManager. It returns false if that throws. onReceive matches the action without
 * regard to case, reads the same extras back and calls the matching handler method. The handler
 * comes from the constructor or, when none was given, from App.SIPHandler. For call updates the
 * receiver also sends a follow-up broadcast, chosen by SIPManager's count of active or connecting
 * calls.
 */
package com.ixrivik.android.sip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bosphere.filelogger.FL
import com.ixrivik.android.App
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.logging.Log

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SIPBroadcastReceiver() : BroadcastReceiver(), KoinComponent {
    /**
     * Koin resolves this on first access, not when the receiver is built.
     */
    val prefs: IxrivikPreferences by inject()
    /**
     * Null until the secondary constructor sets it or onReceive fills it from App.SIPHandler.
     */
    private var handler: SIPEventHandler? = null

    constructor(handler: SIPEventHandler) :  this() {
        this.handler = handler
    }

    /**
     * Every branch needs a non-null handler. If both the field and App.SIPHandler are null, the
     * broadcast is only logged. A null action matches no constant, and the call id is passed on
     * even when null.
     */
    override fun onReceive(context:Context, intent: Intent) {
        val callId = intent.getStringExtra(PARAM_CALL_ID)
        val event = intent.action
        // A local copy lets the smart cast to non-null hold inside the branches, which the mutable
        // property would not allow.
        var handler = handler

        // If handler is not provided, get the app-wide one from App
        if (handler == null) {
            handler = App.SIPHandler
            // Once a non-null handler is cached, later changes to App.SIPHandler are not seen by
            // this instance. While App.SIPHandler is null, each broadcast tries it again.
            this.handler = handler
        }

        FL.d(TAG, "IMPORTANT!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" +
                " SIPBROADCAST onReceive: " + event)

        // Incoming call
        if (event.equals(EVENT_INCOMING_CALL, ignoreCase=true) && handler != null) {
            handler.onIncomingCall(callId)
        }
        else if (event.equals(EVENT_CALL_UPDATED, ignoreCase=true) && handler != null) {
            // Call was updated on SIP layer
            handler.onCallUpdated(callId)

            val instance = LocalBroadcastManager.getInstance(context)

            // Re-enable the call strategy spinner if there are no active calls
            // Otherwise, "reset" the avatar for all other calls
            if (SIPManager.instance?.numberOfActiveOrConnectingCalls?: 0 == 0) {
                instance.sendBroadcast(Intent(Flags.REENABLE_CALL_STRATEGY_SPINNER))
            } else {
                instance.sendBroadcast(Intent(Flags.AVATAR))
            }
        }
        else if (event.equals(EVENT_SCREEN_SIZE_UPDATED, ignoreCase=true) && handler != null) {
            // Calls screen was expanded or collapsed
            val expanded = intent.getBooleanExtra(PARAM_SCREEN_EXPANDED, false)

            // A missing extra reads as false, that is, collapsed.
            handler.onScreenSizeUpdated(expanded)
        }
        else if (event.equals(EVENT_ANSWER_CALL, ignoreCase=true) && handler != null) {
            // Call should be answered
            handler.onAnswerCall(callId)
        }
        else if (event.equals(EVENT_REJECT_CALL, ignoreCase=true) && handler != null) {
            // Call should be rejected
            handler.onRejectCall(callId)
        }
        else if (event.equals(EVENT_ERROR, ignoreCase=true) && handler != null) {
            // Propagate error
            val error = intent.getStringExtra(PARAM_ERROR) ?: "Unknown error"
            // A null or missing error text becomes "Unknown error", so onSIPError always gets a
            // non-null string while callId may still be null.
            handler.onSIPError(callId, error)
        }

        // Outgoing call
        if (event.equals(EVENT_OUTGOING_CALL, ignoreCase=true) && handler != null) {
            // This is a separate if rather than part of the chain above. The action can equal only
            // one constant, so at most one handler method runs per broadcast.
            handler.onOutgoingCall(callId)
        }
    }

    /**
     * When delivered through LocalBroadcastManager, these callbacks run on the main thread, later
     * than the sendBroadcast call that caused them.
     */
    interface SIPEventHandler {
        fun onIncomingCall(callId:String?)
        fun onCallUpdated(callId:String?)
        fun onAnswerCall(callId:String?)
        fun onRejectCall(callId:String?)
        fun onOutgoingCall(callId:String?)
        fun onSIPError(callId:String?, error:String)
        fun onScreenSizeUpdated(isExpanded: Boolean)
    }

    /**
     * Senders and onReceive must use the same action and key constants, or an extra is read back
     * as its default.
     */
    companion object {
        private val TAG = "SIPBROADCAST"
        val EVENT_INCOMING_CALL = "sip_incoming_call"
        val EVENT_CALL_UPDATED = "sip_call_updated"
        val EVENT_SCREEN_SIZE_UPDATED = "calls_screen_size_updated"
        val EVENT_ANSWER_CALL = "sip_answer_call"
        val EVENT_REJECT_CALL = "sip_reject_call"
        val EVENT_OUTGOING_CALL = "sip_outgoing_call"
        val EVENT_ERROR = "sip_error"

        val PARAM_CALL_ID = "call_id"
        val PARAM_SIP_REGISTERED = "sip_registered"
        val PARAM_LOGIN_IN_PROGRESS = "login_in_progress"
        val PARAM_SCREEN_EXPANDED = "screen_expanded"
        /**
         * This has the same text as EVENT_ERROR, but one is an action and the other an extra key,
         * so they do not clash.
         */
        val PARAM_ERROR = "sip_error"

        /**
         * A true result only means sendBroadcast did not throw. It does not tell whether any
         * receiver was registered or has handled the event.
         */
        fun sendIncomingCallBroadcast(context: Context, callId: String?):Boolean {
            // Send broadcast about incoming call
            try {
                // Only the action chooses the branch in onReceive, and the call id may be null.
                val intent = Intent(EVENT_INCOMING_CALL)
                intent.putExtra(PARAM_CALL_ID, callId)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                return true
            } catch (e:Exception) {
                Log.e(TAG, "Error broadcasting: " + e)
                return false
            }
        }

        fun sendCallUpdatedBroadcast(context: Context, callId: String?):Boolean {
            // Send broadcast about updated call
            try {
                val intent = Intent(EVENT_CALL_UPDATED)
                intent.putExtra(PARAM_CALL_ID, callId)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                return true
            } catch (e:Exception) {
                Log.e(TAG, "Error broadcasting: " + e)
                return false
            }
        }

        /**
         * onReceive passes this flag straight to onScreenSizeUpdated.
         */
        fun sendScreenUpdatedBroadcast(context: Context, isExpanded: Boolean):Boolean {
            // Send broadcast about calls screen size change
            try {
                val intent = Intent(EVENT_SCREEN_SIZE_UPDATED)
                intent.putExtra(PARAM_SCREEN_EXPANDED, isExpanded)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                return true
            } catch (e:Exception) {
                Log.e(TAG, "Error broadcasting: " + e)
                return false
            }
        }

        fun sendOutgoingCallBroadcast(context: Context, callId: String?):Boolean {
            // Send broadcast about outgoing call
            try {
                val intent = Intent(EVENT_OUTGOING_CALL)
                intent.putExtra(PARAM_CALL_ID, callId)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                return true
            } catch (e:Exception) {
                Log.e(TAG, "Error broadcasting: " + e)
                return false
            }
        }

        /**
         * The receiver maps this action to onAnswerCall with the same call id.
         */
        fun sendAnswerCallBroadcast(context: Context, callId: String?):Boolean {
            // Send broadcast to answer a call
            try {
                val intent = Intent(EVENT_ANSWER_CALL)
                intent.putExtra(PARAM_CALL_ID, callId)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                return true
            } catch (e:Exception) {
                Log.e(TAG, "Error broadcasting: " + e)
                return false
            }
        }

        /**
         * The receiver maps this action to onRejectCall with the same call id.
         */
        fun sendRejectCallBroadcast(context: Context, callId: String?):Boolean {
            // Send broadcast to reject a call
            try {
                val intent = Intent(EVENT_REJECT_CALL)
                intent.putExtra(PARAM_CALL_ID, callId)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                return true
            } catch (e:Exception) {
                Log.e(TAG, "Error broadcasting: " + e)
                return false
            }
        }

        /**
         * Both extras may be null. A null error reaches onSIPError as "Unknown error".
         */
        fun sendSIPError(context: Context, callId: String?, error: String?):Boolean {
            // Send broadcast about error
            try {
                val intent = Intent(EVENT_ERROR)
                intent.putExtra(PARAM_CALL_ID, callId)
                intent.putExtra(PARAM_ERROR, error)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                return true
            } catch (e:Exception) {
                Log.e(TAG, "Error broadcasting: " + e)
                return false
            }
        }
    }
}
