/*
 * Receives broadcasts for one IncomingCallActivity, which it holds for its whole life, and
 * branches on the intent action in onReceive. Most actions call a single activity method or show
 * or hide a view. The RESET_AUDIO_STATE and STOP_ANIMATIONS actions also post runnables that get
 * this receiver, which run later on the looper of the thread that called onReceive. The receiver
 * reads and changes state it shares with the activity: justStarted, muted, callManager.newCall and
 * the caller ID data that callScreenHandler keeps under key "0".
 */
package com.ixrivik.android.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.dialer.isIncoming
import com.ixrivik.android.dialer.toGsmCall
import com.ixrivik.android.fragment.dialogs.DialogError
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.Flags
import com.ixrivik.restclient.model.CallStrategy
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Handles the broadcasts sent to the IncomingCallActivity and updates its call screen accordingly.
 */

class KillActivityReceiver(val activity: IncomingCallActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        FL.i(IncomingCallActivity.TAG, "ADD_CALLS Call Activity onReceive : " + intent.action + " / Is Incoming: " + activity.callManager.newCall?.isIncoming())
        when (intent.action) {
            Flags.NO_INTERNET -> {
                val noInternet = activity.findViewById<TextView>(R.id.noInternet)
                noInternet.visibility = View.VISIBLE
            }
            Flags.HAS_INTERNET -> {
                val noInternet = activity.findViewById<TextView>(R.id.noInternet)
                noInternet.visibility = View.GONE
            }
            Flags.RESET_AUDIO_STATE -> {
                val prevAudioState = activity.audioRoute
                // Only a saved route of 1 or 2 is restored, and only when myCalls is empty.
                if (prevAudioState == 1 || prevAudioState == 2) {
                    if (activity.callManager.myCalls.size == 0) {
                        // The previous route is kept in an IntRef so the runnable posted below can
                        // read it after route 8 has been applied.
                        val audioStateHandler = Ref.IntRef()
                        audioStateHandler.element = prevAudioState
                        activity.updateAudioRoute(8)
                        Handler().postDelayed(
                                RestoreAudioRouteRunnable(
                                        this,
                                        audioStateHandler
                                ),
                                300
                        )
                    }
                }

                // The answer information is hidden whether or not the audio route was changed.
                activity.setAnswerInformationVisible(false)
            }
            "incoming.answer" -> {
                activity.answerCall()
            }
            "ongoing.toggle.mute" -> {
                activity.toggleMute()
            }
            Flags.CLOSE_INCOMING_ACTIVITY -> {
                activity.checkForCallsAndIfNoChangeToMainActivity()
            }
            Flags.STOP_ANIMATIONS -> {
                // The first attempt runs at once, and ConnectTimeKeyRunnable is posted to run 1000
                // ms later.
                activity.tryToSetConnectTimeAsHashMapKey()
                Handler().postDelayed(
                        ConnectTimeKeyRunnable(
                                this
                        ),
                        1000
                )

                // Only an outgoing newCall hides the answer information, so an incoming call keeps
                // it shown.
                if (activity.callManager.newCall != null && !activity.callManager.newCall!!.isIncoming()) {
                    activity.setAnswerInformationVisible(false)
                }
            }
            Flags.SET_MUTE -> {
                val mute = activity.findViewById<ImageButton>(R.id.call_item_icon_mute)
                // The icon is matched by drawable constantState, which tells whether the button
                // now shows the active mute icon.
                val constant = mute.drawable.constantState
                val compareObject = activity.resources.getDrawable(R.drawable.mute_white_active, activity.theme)

                if (constant == compareObject.constantState) {
                    val setter: Boolean = false
                    // muted is set to false before toggleMute is called, and only when the active
                    // icon is shown.
                    activity.muted = setter
                    activity.toggleMute()
                }
            }
            Flags.REMOVE_CALLS -> {
                activity.updateViewFor1Call()
                activity.justStarted = false
            }
            Flags.REMOVE_CALLS_ANSWER_VIEW -> {
                // newCall is cleared before the answer information is hidden.
                activity.callManager.newCall = null
                activity.setAnswerInformationVisible(false)
            }
            Flags.ADD_CALLS -> {
                Flags.calling = false

                Log.i(IncomingCallActivity.TAG, "ADD_CALLS Call Activity GSM!!!")
                val callerId = activity.prefs.pbxCallerId
                val number: String = activity.getPhoneCall()
                // The first character of the current number is dropped before matching against the
                // PBX caller ID, so "+31..." and "031..." match the same digits; an empty number
                // counts as no match.
                if (callerId != null && number.isNotEmpty() && callerId.contains(number.substring(1))) {
                    FL.i(IncomingCallActivity.TAG, "ADD_CALLS()::Ixrivik number -> pbxCallerId($callerId) - Current call($number)")

                    // FORCED_ON_PBX with a callAddressable takes the name from the addressable.
                    // Otherwise an incoming newCall fetches caller info, and an outgoing or absent
                    // newCall falls back to the addressable.
                    if (activity.capabilityPrefs.callStrategy == CallStrategy.FORCED_ON_PBX && activity.callScreenHandler.callAddressable != null) {
                        setFromCallAddressable()
                    } else {
                        val currentCall = activity.callManager.newCall
                        if (currentCall != null && currentCall.isIncoming()) {
                            activity.fetchCallerInfoData(null)
                        } else {
                            setFromCallAddressable()
                        }
                    }
                } else {
                    FL.i(IncomingCallActivity.TAG, "ADD_CALLS()::NOT Ixrivik Number")

                    // Only the first call whose connect time is 0 is named, and that includes a
                    // call with no details. The break at the end stops the loop after that call.
                    for (call in activity.callManager.myCalls) {
                        val timeMillis = call.details?.connectTimeMillis ?: 0
                        if (timeMillis == 0L) {
                            try {
                                // The anonymous check runs only when key "0" already has data and
                                // the strategy is FORCED_ON_PBX.
                                if (activity.callScreenHandler.callerIDS.containsKey("0") && activity.capabilityPrefs.callStrategy == CallStrategy.FORCED_ON_PBX) {
                                    val mobileName = activity.callManager.getContactName(call.toGsmCall(activity).displayName ?: number, context)

                                    // An anonymous caller keeps its current caller ID data
                                    if (mobileName.lowercase(Locale.getDefault()).contentEquals("anonymous")) {
                                        break
                                    }
                                }

                                // The contact name is looked up from the GSM display name, or from
                                // the current number when that is null, and stored under key "0".
                                activity.callScreenHandler.addCallerIDData("0", CallScreenHandler.TypeValue.NAME, activity.callManager.getContactName(call.toGsmCall(activity).displayName ?: number, context))
                            } catch (e: Exception) {
                                // A failed lookup is only logged, and the loop still ends at the
                                // break below.
                                FL.e(IncomingCallActivity.TAG, "Error trying to get number, might happen if logged off and no call strategy made: ${e.localizedMessage}")
                            }

                            break
                        }
                    }
                }

                // This runs after either branch, so a pending newCall always brings back the
                // answer information and the single-call view.
                if (activity.callManager.newCall != null) {
                    activity.setAnswerInformationVisible(true)
                    activity.updateViewFor1Call()
                }

                activity.justStarted = false
            }
            Flags.ADD_CALLS_SIP -> {
                activity.addCallSIP()
            }
            Flags.ADD_CALLS_SIP_INCOMING -> {
                activity.incomingSIPCall()
            }
            Flags.STOP_CALLING_SIP -> {
                activity.updateOnCallRejectedOrAnswered()
            }
            Flags.UPDATE_CALLS -> {
                activity.updateCalls()
            }
            Flags.AVATAR -> {
                Log.i(IncomingCallActivity.TAG, "ADD_CALLS Call Activity AVATAR!!!!!")
                FL.d(IncomingCallActivity.TAG, "handleIncomingCall Incoming AVATAR:" + activity.prefs.SIPcallerId)
                if (activity.callsAdapter != null) {
                    activity.callsAdapter!!.notifyDataSetChanged()
                }
                activity.setAnswerInfoAvatar()
            }
            Flags.HANGUP_GSM_BROADCAST -> {
                activity.justStarted = false
                // With no SIPManager instance, the SIP call count is 0.
                val sipCalls = SIPManager.instance?.numberOfActiveOrConnectingCalls ?: 0
                // GSM and SIP calls are added together. For example, 1 GSM + 1 SIP = 2, so the
                // activity is relaunched with NEW_TASK and CLEAR_TOP. 1 GSM + 0 SIP hangs up the
                // GSM call. 0 GSM + 1 SIP hangs up the first active or connecting SIP call.
                if (activity.callManager.numberOfActiveGSMCalls() + sipCalls > 1) {
                    val openMainIntent = Intent(activity, IncomingCallActivity::class.java)
                    openMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    openMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    activity.startActivity(openMainIntent)
                } else if (activity.callManager.numberOfActiveGSMCalls() > 0) {
                    activity.hangUpTheCall()
                } else {
                    val sipManager = SIPManager.instance
                    if (sipManager != null && sipManager.numberOfActiveOrConnectingCalls > 0) {
                        // Index 0 can be read because the count was checked to be above zero.
                        val call = sipManager.activeOrConnectingCalls[0]
                        activity.hangupSIP(call.callId)
                    }
                }
                activity.setAnswerInformationVisible(false)
            }
            Flags.SIP_ERROR_SETTINGS -> {
                // The "error" extra is passed on as it is, even when it is null.
                val sipErrorNotificaton = DialogError.newInstance(activity, intent.extras?.getString("error"))
                sipErrorNotificaton.show(activity)
            }
        }
    }

    /**
     * The addressable's commonName is copied into key "0" only when an addressable exists, but
     * setAddressable(null, "0") runs in both cases.
     */
    private fun setFromCallAddressable() {
        if (activity.callScreenHandler.callAddressable != null) {
            activity.callScreenHandler.addCallerIDData("0", CallScreenHandler.TypeValue.NAME, activity.callScreenHandler.callAddressable!!.commonName)
        }

        activity.setAddressable(null, "0")
    }
}
