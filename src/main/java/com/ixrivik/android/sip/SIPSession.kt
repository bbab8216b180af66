/*
 * Holds the state of one SIP call: its ids, the remote and callee handles and names, timing, the
 * mute, video and audio flags, and a state machine that drives the call's lifecycle.
 * processSIPMessage splits a message into lines and looks up the custom X-Ixrivik headers in each
 * line through findFieldInMessage. SIPMessageHandle then splits a header value into a display name
 * and a handle. Derived properties such as isOnHold, isConnected, durationValue and
 * getHoldDuration read the current machine state. The connected and holdStarted timestamps change
 * only inside the transition side effects, and each valid transition also notifies
 * IxrivikConnectionService and SIPManager under callId.
 */
package com.ixrivik.android.sip

import android.telecom.DisconnectCause
import com.bosphere.filelogger.FL
import com.tinder.StateMachine
import com.ixrivik.android.voip.IxrivikConnectionService
import com.ixrivik.restclient.model.AddressableReference
import java.util.Date
import java.util.Locale
import java.util.UUID

class SIPSession {

    /**
     * Header names are matched ignoring case and must be followed directly by a colon; see
     * findFieldInMessage.
     */
    private val SIP_FIELD_TO = "X-Ixrivik-To"
    private val SIP_FIELD_FROM = "X-Ixrivik-From"
    private val SIP_FIELD_CALLTYPE = "X-Ixrivik-CallType"
    private val SIP_FIELD_CALLID = "X-Ixrivik-Id"

    /**
     * Compared ignoring case with the X-Ixrivik-CallType value.
     */
    private val SIP_VALUE_INTERNAL = "internal"

    // the timestamp when we started to handle the connection
    val started = Date()

    // CONFERENCE
    var isIxrivikConferenceHost: Boolean = false
    // member variables
    var isIxrivikInternal: Boolean = false
    /**
     * This id identifies the call towards IxrivikConnectionService and SIPManager.
     */
    var callId: String = UUID.randomUUID().toString()
    /**
     * Filled only from the X-Ixrivik-Id header and kept apart from callId, which is what this
     * class passes to IxrivikConnectionService and SIPManager.
     */
    var ixrivikCallId : String? = null
    // the sessionId from pjsip.org ...
    var sessionId: Long = -1
    // the status code
    var statusCode: Int = 0
    // a textual representation of the status code
    var statusMessage: String? = null
    // indicates whether or not this is an outgoing call
    var isOutgoing: Boolean = true
        /**
         * Only the first constructor assigns this, so a session built with the callId constructor
         * always stays outgoing.
         */
        private set
    // the handle of the remote end
    var remoteHandle: String? = null
    // the name of the remote end
    var remoteName: String? = null
    // the calle handle
    var calleeHandle: String? = null
    // the calle name
    var calleeName: String? = null
    // the time the call was answered; cleared when the call is closed
    var connected: Date? = null
        /**
         * Set by the WasAnswered side effect and cleared by WasClosed, so it is non-null only
         * between answering and closing.
         */
        private set
    // the stored call duration
    var duration: Long = 0
    // this is set when the remote is added, we store the AddressableReference from Ixrivik
    var remoteAddressable: AddressableReference? = null
        /**
         * Assigned only through updateRemoteWithAddressable.
         */
        private set
    // the date when the call was set on hold
    private var holdStarted: Date? = null
    // is the call muted
    var isMuted: Boolean = false
    // has audio
    private var audioExists = false

    fun getAudioExists() : Boolean {
        return audioExists
    }

    fun setAudioExists(ae :Boolean) {
        audioExists = ae
    }

    /**
     * Returns milliseconds on hold, but only while the state is HOLD. holdStarted is not cleared
     * when a held call is closed, so the state check is what keeps a stale value out. Example:
     * hold set at 10000 ms and now 25000 ms gives 15000.
     */
    fun getHoldDuration() : Long {
        if(stateMachine.state == State.HOLD && holdStarted != null) {
            val now = Date().time
            return (now - holdStarted!!.time)
        }
        return 0;
    }

    val isOnHold : Boolean get() {
        return stateMachine.state == State.HOLD
    }

    /**
     * HOLD counts as connected, because a held call is still established.
     */
    val isConnected : Boolean get() {
        return stateMachine.state == State.ACTIVE || stateMachine.state == State.HOLD
    }

    /**
     * DISCONNECTED is included, so a call that was closed normally also reports an error.
     */
    val hasError : Boolean
        get() {
            return stateMachine.state == State.DISCONNECTED || stateMachine.state == State.FAILED
        }

    /**
     * CONNECTING is the initial state, so a newly built session reports ringing before any event
     * is fired.
     */
    val isRinging : Boolean get() {
        return stateMachine.state == State.RINGING || stateMachine.state == State.CONNECTING
    }

    private var video = false

    fun hasVideo() : Boolean{return video}
    fun setVideo(hasVideo : Boolean) {video = hasVideo}

    /**
     * callId keeps its random UUID here.
     */
    constructor(outGoing: Boolean, remoteHandle: String, remoteName: String, calleeHandle: String, calleeName: String, sessionId: Long, hasVideo : Boolean) {
        this.isOutgoing = outGoing
        this.remoteHandle = remoteHandle
        this.remoteName = remoteName
        this.calleeHandle = calleeHandle
        this.calleeName = calleeName
        this.sessionId = sessionId
        this.video = hasVideo
    }

    /**
     * A null or empty callId leaves the random UUID in place. The callee fields stay null until
     * processSIPMessage fills them.
     */
    constructor( callId: String?, remoteHandle: String, remoteName: String, sessionId: Long, hasVideo: Boolean) {
        if (!callId.isNullOrEmpty()) {
            this.callId = callId
        }
        this.remoteHandle = remoteHandle
        this.remoteName = remoteName
        this.sessionId = sessionId
        this.video = hasVideo
    }

    /**
     * While ACTIVE or HOLD, this returns the live milliseconds since answering, hold time
     * included. In any other state it returns the stored duration. Example: answered at 1000 ms
     * and now 61000 ms gives 60000. After closing, connected is null and the state is
     * DISCONNECTED, so duration is returned.
     */
    val durationValue: Long
        get() {
            val state = stateMachine.state
            if (state == State.ACTIVE ||
                    state == State.HOLD) {
                if(connected == null)
                    return duration
                val now = Date().time
                return (now - connected!!.time)
            }
            return duration
        }

    /**
     * The reference is stored even when it is null. remoteName is replaced only when commonName
     * still has text after trimming control characters and spaces, so a null or blank name keeps
     * the old remoteName.
     */
    fun updateRemoteWithAddressable(remote: AddressableReference?) {
        this.remoteAddressable = remote
        if (remote?.commonName?.trim { it <= ' ' }?.isNotEmpty() == true) {
            remoteName = remote?.commonName!!.trim { it <= ' ' }
        }
    }

    /**
     * Processes a SIP message and determines all important SIP headers.
     *
     * @param sipMessage
     *
     * @return true if something was parsed, false otherwise
     */
    fun processSIPMessage(sipMessage: String?): Boolean {

        // check parameter
        if (sipMessage.isNullOrEmpty()) {
            // Returns false on null or empty input without changing any field.
            return false
        }

        // trim message
        val trimmedSIP = sipMessage.trim { it <= ' ' }

        // check message
        if (trimmedSIP.isEmpty()) {
            return false
        }

        // store if something was parsed
        var parsedSth = false

        // new line with \r\n
        val parts = trimmedSIP.split("\r\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // go through all lines
        for (part in parts) {

            // handle X-Ixrivik-To
            var fieldValue = findFieldInMessage(SIP_FIELD_TO, part)
            // Every line is checked for all four headers. A later line that carries the same
            // header overwrites the value from an earlier one.
            var parsed = SIPMessageHandle(fieldValue)
            if (parsed.handle != null) {
                calleeHandle = parsed.handle
                parsedSth = true
            }
            if (parsed.name != null) {
                calleeName = parsed.name
                parsedSth = true
            }

            // handle X-Ixrivik-From
            fieldValue = findFieldInMessage(SIP_FIELD_FROM, part)
            parsed = SIPMessageHandle(fieldValue)
            if (parsed.handle != null) {
                remoteHandle = parsed.handle
                parsedSth = true
            }
            if (parsed.name != null) {
                remoteName = parsed.name
                parsedSth = true
            }

            // handle X-Ixrivik-CallType
            fieldValue = findFieldInMessage(SIP_FIELD_CALLTYPE, part)
            // This only ever sets the flag to true. A later non-internal value does not reset it.
            if (fieldValue != null && fieldValue.equals(SIP_VALUE_INTERNAL, ignoreCase = true)) {
                isIxrivikInternal = true
                parsedSth = true
            }

            // handle X-Ixrivik-Id
            fieldValue = findFieldInMessage(SIP_FIELD_CALLID, part)
            // An empty id is ignored, so an earlier non-empty ixrivikCallId is kept.
            if (!fieldValue.isNullOrEmpty()) {
                ixrivikCallId = fieldValue
                parsedSth = true
            }
        }

        // Returns true when at least one field was written, even if it got the same value as
        // before.
        return parsedSth
    }

    /**
     * Returns the trimmed text after the first "NAME:" found anywhere in the line, matched
     * ignoring case. Example: "x-ixrivik-to: \"Desk\" <sip:100@host>" gives "\"Desk\"
     * <sip:100@host>". Returns null if any input is blank or the header is missing.
     */
    private fun findFieldInMessage(fieldName: String?, message: String?): String? {
        // check message
        if (message.isNullOrEmpty()) {
            return null
        }

        // trim message
        val trimmedSIP = message.trim { it <= ' ' }

        // check message
        if (trimmedSIP.isEmpty()) {
            return null
        }

        // check field name
        if (fieldName.isNullOrEmpty()) {
            return null
        }

        // trim field name
        val field = fieldName.trim { it <= ' ' }

        // check again
        if (field.isEmpty()) {
            return null
        }

        // generate the uppercase string
        val search = fieldName.uppercase(Locale.getDefault()) + ":"

        // find index of
        val index = trimmedSIP.uppercase(Locale.getDefault()).indexOf(search)

        // check index
        if (index < 0) {
            return null
        }

        // the index pos
        val indexEnd = index + search.length

        // check if we run out of index space
        if (indexEnd >= trimmedSIP.length) {
            // If the colon is the last character, this returns null rather than an empty value.
            return null
        }

        // extract from the original string
        val extracted = trimmedSIP.substring(indexEnd).trim { it <= ' ' }

        // The value is cut from the original-case line, so its case is kept.
        return extracted
    }

    /**
     * Splits a header value of the form "\"Name\" <handle>;params" into name and handle. Either
     * one stays null if its part is missing.
     */
    private inner class SIPMessageHandle {

        var name: String? = null
            private set

        var handle: String? = null
            private set

        constructor(content: String?) {
            parse(content)
        }

        private fun parse(content: String?) {

            // check content
            if (content.isNullOrEmpty()) {
                return
            }

            // trim
            val trimmedSIP = content.trim { it <= ' ' }

            // check content
            if (trimmedSIP.isEmpty()) {
                return
            }

            // A name is taken only when the value starts with a quote and a closing quote follows
            // at index > 0, so an empty "" name leaves name null.
            if (trimmedSIP.startsWith("\"")) {

                // trim off first part
                val part1 = trimmedSIP.substring(1).trim { it <= ' ' }

                // find the next quote
                val indexNextQuote = part1.indexOf("\"")

                // did we find it?
                if (indexNextQuote > 0) {
                    name = part1.substring(0, indexNextQuote).trim { it <= ' ' }
                }
            }

            // the handle is enclosed in angle brackets, e.g. <sip:handle>;tag=...
            // find first <
            val indexFirst = trimmedSIP.indexOf("<")
            // Uses the first '<' and the first '>'. Example: "\"Desk\" <sip:100@host>;tag=x" gives
            // the handle "sip:100@host" and the name "Desk".
            val indexLast = trimmedSIP.indexOf(">")

            // sanity check
            if (indexFirst >= 0 && indexLast > 0 && indexLast > indexFirst) {
                handle = trimmedSIP.substring(indexFirst + 1, indexLast).trim { it <= ' ' }
            }
        }
    }

    /**
     * The machine starts in CONNECTING. Any event not listed for the current state produces an
     * invalid transition, and onTransition ignores those. StartRinging and StartDialing both lead
     * to RINGING but with different side effects.
     */
    val stateMachine = StateMachine.create<State, Event, SideEffect> {
        initialState(State.CONNECTING)
        state<State.CONNECTING> {
            on<Event.StartRinging> { transitionTo(State.RINGING, SideEffect.IsRinging) }
            on<Event.StartDialing> { transitionTo(State.RINGING, SideEffect.IsDialing) }
            on<Event.AnswerCall> { transitionTo(State.ACTIVE, SideEffect.WasAnswered) }
            on<Event.CloseCall> { transitionTo(State.DISCONNECTED, SideEffect.WasClosed) }
            on<Event.CallFailed> { transitionTo(State.FAILED, SideEffect.HasFailed) }
        }
        state<State.RINGING> {
            on<Event.AnswerCall> { transitionTo(State.ACTIVE, SideEffect.WasAnswered) }
            on<Event.CloseCall> { transitionTo(State.DISCONNECTED, SideEffect.WasClosed) }
            on<Event.CallFailed> { transitionTo(State.FAILED, SideEffect.HasFailed) }
        }
        // ACTIVE does not accept CallFailed. Only CONNECTING, RINGING and FAILED do.
        state<State.ACTIVE> {
            on<Event.CloseCall> { transitionTo(State.DISCONNECTED, SideEffect.WasClosed) }
            on<Event.HoldCall> { transitionTo(State.HOLD, SideEffect.SetHold) }
        }
        // A repeated CallFailed re-enters FAILED and runs the HasFailed side effects again.
        state<State.FAILED> {
            on<Event.CallFailed> { transitionTo(State.FAILED, SideEffect.HasFailed) }
        }
        // No events are accepted here, so DISCONNECTED is final.
        state<State.DISCONNECTED> {
        }
        state<State.HOLD> {
            on<Event.ContinueCall> { transitionTo(State.ACTIVE, SideEffect.SetUnhold) }
            on<Event.CloseCall> { transitionTo(State.DISCONNECTED, SideEffect.WasClosed) }
        }
        // Side effects run only for valid transitions, so a rejected event changes no timestamps
        // and sends no notifications.
        onTransition {
            if (it is StateMachine.Transition.Valid) {
                when(it.sideEffect) {
                    // This is reached only from CONNECTING or RINGING. Resuming from hold uses
                    // SetUnhold, so connected keeps the first answer time.
                    SideEffect.WasAnswered -> {
                        connected = Date()
                        FL.i("STATE", "WasAnswered State is ${it.toState}")
                        SIPManager.instance?.setEarPiece()
                        SIPManager.instance?.removeNotificationsFromStatusBar()
                        // The call is marked active before the other calls are put on hold by
                        // callId.
                        IxrivikConnectionService.setConnectionActive(callId)
                        SIPManager.instance?.holdAllExceptCallID(callId)
                        SIPManager.instance?.stopVibratingOldCode()
                    }
                    SideEffect.WasClosed -> {
                        // Clearing connected makes durationValue fall back to the stored duration.
                        connected = null
                        FL.i("STATE", "WasClosed State is ${it.toState}")
                        SIPManager.instance?.removeNotificationsFromStatusBar()
                        SIPManager.instance?.handleDisconnectedCallSCreenTimeout(this@SIPSession)
                        SIPManager.instance?.stopVibratingOldCode()
                    }

                    SideEffect.IsRinging -> {
                        FL.i("STATE", "isRinging State is ${it.toState}")
                        IxrivikConnectionService.setConnectionRinging(callId)
                    }
                    SideEffect.IsDialing -> {
                        FL.i("STATE", "IsDialing State is ${it.toState}")
                        IxrivikConnectionService.setConnectionDialing(callId)
                    }
                    SideEffect.HasFailed -> {
                        FL.i("STATE", "HasFailed State is ${it.toState}")
                        SIPManager.instance?.removeNotificationsFromStatusBar()
                        // The platform connection is reported as disconnected with the ERROR
                        // cause.
                        IxrivikConnectionService.setConnectionDisconnected(callId, android.telecom.DisconnectCause(DisconnectCause.ERROR))
                        SIPManager.instance?.stopVibratingOldCode()
                    }
                    SideEffect.SetHold -> {
                        // getHoldDuration measures from this timestamp.
                        holdStarted = Date()
                        FL.i("STATE", "SetHold State is ${it.toState}")
                        IxrivikConnectionService.setConnectionHolding(callId)
                    }
                    SideEffect.SetUnhold -> {
                        holdStarted = null
                        FL.i("STATE", "SetUnhold State is ${it.toState}")
                        IxrivikConnectionService.setConnectionActive(callId)
                    }
                }
                // Runs after every valid transition, once its side effect has finished.
                SIPManager.instance?.broadcastCallUpdated(callId)
            }

        }
    }
}
