/*
 * Tracks the telecom calls handed to onAddCall and onRemoveCall and answers questions about them
 * by mapping each call to a GsmCall status with toGsmCall. updateCall sets currentCall and pushes
 * its GsmCall into a BehaviorSubject read through updates(), so a late subscriber still gets the
 * last state. While a call is added, audio state from callService is relayed into
 * audioStatePublisher. Answering, ending, muting and routing act on currentCall or callService,
 * and each step is skipped when that reference is null.
 */
package com.ixrivik.android.dialer

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallAudioState
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bosphere.filelogger.FL
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.Flags

import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject

import java.util.HashMap

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CallManager(private val context: Context) : KoinComponent {

    /**
     * Resolved lazily through Koin; rejectCall uses it to clear caller ID data.
     */
    val callScreenHandler by inject<CallScreenHandler>()

    private var audioStateDisposable: Disposable? = null

    private val LOG_TAG = "CallManager"

    /**
     * Keeps the last GsmCall from updateCall and replays it to each new subscriber.
     */
    private val subject: BehaviorSubject<GsmCall> = BehaviorSubject.create()
    val audioStatePublisher: BehaviorSubject<CallAudioState> = BehaviorSubject.create()

    /**
     * Target of acceptCall and cancelCall; set by updateCall.
     */
    var currentCall: android.telecom.Call? = null
    var keepAddressable: Boolean = false
    var newCall: android.telecom.Call? = null
    var callService: IxrivikCallService? = null

    /**
     * Calls in add order; every count and search below scans it. Adding the same call twice keeps
     * two entries.
     */
    var myCalls: MutableList<android.telecom.Call> = arrayListOf()

    var hashmapPreviousState: HashMap<String, Int> = HashMap()

    fun willMute(value: Boolean) {
        if(myCalls.size == 0){
            // without telecom calls the SIP calls follow the requested mute state
            SIPManager.instance?.muteCalls(value)
        }else {
            // with telecom calls present the SIP calls stay unmuted
            SIPManager.instance?.muteCalls(false)
        }
        Log.i("CALL", "MUTED set through call service: $value")
        // Sent whether or not telecom calls exist; e.g. willMute(true) with one call sends false
        // to the SIP calls and true here.
        callService?.setMuted(value)
    }

    fun holdAllCalls(){
        Log.i("Call", "holdAllCalls")
        for (call in myCalls){
            if(call.state != Call.STATE_HOLDING){
                call.hold()
            }
        }
    }

    fun onAddCall(call: android.telecom.Call){
        myCalls.add(call)
        // With callService null no subscription is made and the field becomes null.
        audioStateDisposable = callService?.observeAudioState()?.subscribe { callAudioState -> audioStatePublisher.onNext(callAudioState) }
    }

    fun onRemoveCall(call: android.telecom.Call){
        myCalls.remove(call)
        audioStateDisposable?.dispose()
    }

    fun updateAudioRoute(newRoute: Int) {
        callService?.setAudioRoute(newRoute)
    }

    fun observeAudioState(): Flowable<CallAudioState>{
        // LATEST keeps only the newest audio state when a subscriber falls behind.
        return audioStatePublisher.toFlowable(BackpressureStrategy.LATEST)
    }

    fun numberOfActiveGSMCalls(): Int  {
        return myCalls.filter {
            it.toGsmCall(context).status != GsmCall.Status.DISCONNECTED
        }.size
    }

    fun numberOfJustActiveGSMCalls(): Int  {
        return myCalls.filter {
            val status = it.toGsmCall(context).status
            // e.g. one active, one ringing and one disconnected call give 1 here and 2 from
            // numberOfActiveGSMCalls.
            return@filter status != GsmCall.Status.DISCONNECTED && status != GsmCall.Status.DIALING && status != GsmCall.Status.RINGING
        }.size
    }

    fun hasDialingCall(): Boolean {
        return myCalls.find {
            it.toGsmCall(context).status == GsmCall.Status.DIALING
        } != null
    }

    val dialingCall: Call? get() {
        return myCalls.find {
            it.toGsmCall(context).status == GsmCall.Status.DIALING
        }
    }

    val activeGSMCalls: MutableList<Call> get() {
        // Uses the same filter as numberOfJustActiveGSMCalls and returns a new list, so changing
        // it leaves myCalls alone.
        return myCalls.filter {
            val status = it.toGsmCall(context).status
            return@filter status != GsmCall.Status.DISCONNECTED && status != GsmCall.Status.DIALING && status != GsmCall.Status.RINGING
        }.toMutableList()
    }

    /**
     * Returns the first display name found through PhoneLookup, or the number itself when no row
     * matches, the cursor is null or the query throws, such as without contacts permission.
     */
    fun getContactName(phoneNumber: String, context: Context): String {

        val uri: Uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(phoneNumber)
        )
        val projection = arrayOf(ContactsContract.Data.DISPLAY_NAME)
        var contactName = phoneNumber

        try {
            val cursor: Cursor? = context.contentResolver.query(uri, projection, null, null, null)

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(0)
                }
                cursor.close()
            }
        }catch (e: Exception){
            FL.e(LOG_TAG, "Error trying to get contact name, no permission: ${e.message}")
        }

        return contactName
    }

    fun updates(): Observable<GsmCall> = subject

    /**
     * A null call clears currentCall without emitting, so subscribers keep the previous GsmCall.
     */
    fun updateCall(call: Call?) {
        currentCall = call
        Log.i(LOG_TAG, "Call update: ${currentCall?.let { it.toGsmCall(context).displayName }}")

        currentCall?.let { subject.onNext(it.toGsmCall(context)) }
    }

    fun cancelCall() {
        Log.i(LOG_TAG, "Call cancelCall: ${currentCall?.let { it.toGsmCall(context).displayName }}")

        val anyRingingOrConnecting = myCalls.any { it.toGsmCall(context).status == GsmCall.Status.RINGING || it.toGsmCall(context).status == GsmCall.Status.CONNECTING }

        // With nothing ringing or connecting, currentCall is switched to the first ACTIVE call;
        // e.g. with a held call as currentCall and another call active, the active one is ended.
        if(!anyRingingOrConnecting){
            myCalls.find { it.toGsmCall(context).status == GsmCall.Status.ACTIVE }?.let {
                currentCall = it
            }
        }

        currentCall?.let {
            // a ringing call is rejected, any other call is disconnected
            if (it.state != Call.STATE_RINGING) disconnectCall() else rejectCall()
        }
    }

    /**
     * Ends the given call directly, leaving currentCall untouched.
     */
    fun cancelCall(call: Call) {
        Log.i(LOG_TAG, "Call cancelCall")

        // a ringing call is rejected, any other call is disconnected
        if (call.state != Call.STATE_RINGING) call.disconnect() else call.reject(false, "")
    }

    fun acceptCall() {
        Log.i(LOG_TAG, "Call acceptCall")
        currentCall?.let {
            // Answers with the video state the call already reports.
            it.answer(it.details.videoState)
        }
    }

    private fun rejectCall() {
        Log.i(LOG_TAG, "Call rejectCall")
        currentCall?.reject(false, "")
        newCall = null

        callScreenHandler.clearCallerIDData("0")
    }

    private fun disconnectCall() {
        Log.i(LOG_TAG, "Call disconnectCall")
        currentCall?.disconnect()
    }

    /**
     * After value milliseconds sends ADD_CALLS then UPDATE_CALLS, or only SET_BLE when justBLE is
     * true. The no-argument Handler binds to the calling thread's Looper, so the caller needs one,
     * such as the main thread.
     */
    fun updateDelayed(context: Context, value: Long, justBLE: Boolean){
        Handler().postDelayed({
            val localBroadcastManager = LocalBroadcastManager.getInstance(context)
            if (!justBLE) {
                localBroadcastManager.sendBroadcast(Intent(Flags.ADD_CALLS))
                localBroadcastManager.sendBroadcast(Intent(Flags.UPDATE_CALLS))
            } else {
                localBroadcastManager.sendBroadcast(Intent(Flags.SET_BLE))
            }
        }, value)
    }

    companion object {
        private const val TAG = "CallManager"
    }

}
