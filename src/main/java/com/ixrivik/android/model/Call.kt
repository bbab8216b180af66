/*
 * Holds one call as a serializable value: its state, date text, direction and the caller and
 * callee channels. Equality and hashing cover all five fields. Channel does not override equals,
 * so two calls match only when they hold the very same Channel objects, or both hold null.
 */
package com.ixrivik.android.model

import java.io.Serializable
import java.util.Objects

class Call : Serializable {

    var state: CallState? = null
    var callDate: String? = null
    var callDirection: CallDirection? = null

    var caller: Channel? = null
    var callee: Channel? = null

    constructor() {
    }

    constructor(state: CallState, callDate: String, callDirection: CallDirection, caller: Channel, callee: Channel) {
        this.state = state
        this.callDate = callDate
        this.callDirection = callDirection
        this.caller = caller
        this.callee = callee
    }

    /**
     * This constructor leaves caller and callee null.
     */
    constructor(state: CallState?, callDate: String?, callDirection: CallDirection?) {
        this.state = state
        this.callDate = callDate
        this.callDirection = callDirection
    }

    override fun toString(): String {
        // Only callDate is wrapped in quotes in the output.
        return "Call{" +
                "state=" + state +
                ", callDate='" + callDate + '\''.toString() +
                ", callDirection=" + callDirection +
                ", caller=" + caller +
                ", callee=" + callee +
                '}'.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Call) return false
        return state == other.state && callDate == other.callDate && callDirection == other.callDirection && caller == other.caller && callee == other.callee
    }

    /**
     * Hashes the same five fields that equals compares, which keeps equal calls in the same hash
     * bucket.
     */
    override fun hashCode(): Int {
        return Objects.hash(state, callDate, callDirection, caller, callee)
    }

    enum class CallState {
        Down, Dialing, Ringing, Up, Busy, Unknown
    }

    enum class CallDirection {
        Inbound, Outbound, NotAvailable
    }

}
