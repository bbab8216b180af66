/*
 * Serializable model of one party's view of a call. It holds the call and channel identifiers,
 * state, date and direction, plus the local and remote side's name, number and addressable, the
 * phone line and a personal-line flag. The two identifiers are fixed at construction, while every
 * other field can be reassigned. Equality compares all thirteen fields, and hashing combines that
 * same set.
 */
package com.ixrivik.restclient.model

import com.ixrivik.android.model.Call
import com.ixrivik.restclient.util.Objects
import com.ixrivik.restclient.validation.Validateable
import java.io.Serializable

class Caller(
    val callId: String?,
    val channelId: String?,
    var state: Call.CallState?,
    var callDate: String?,
    var callDirection: Call.CallDirection?,
    var localName: String?,
    var localNumber: String?,
    var localAddressable: Addressable?,
    var phoneLine: XCCPhoneLine?,
    var personalLine: Boolean?,
    var remoteName: String?,
    var remoteNumber: String?,
    var remoteAddressable: Addressable?
) : Serializable, Validateable{
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        // Requires the exact same runtime class, so an instance of any subclass never equals a
        // plain Caller.
        if (o == null || javaClass != o.javaClass) return false
        val caller = o as Caller
        return Objects.equals(this.channelId, caller.channelId) &&
                Objects.equals(this.callId, caller.callId) &&
                Objects.equals(this.state, caller.state) &&
                Objects.equals(this.callDate, caller.callDate) &&
                Objects.equals(this.callDirection, caller.callDirection) &&
                Objects.equals(this.localName, caller.localName) &&
                Objects.equals(this.localNumber, caller.localNumber) &&
                Objects.equals(this.localAddressable, caller.localAddressable) &&
                Objects.equals(this.phoneLine, caller.phoneLine) &&
                Objects.equals(this.personalLine, caller.personalLine) &&
                Objects.equals(this.remoteName, caller.remoteName) &&
                Objects.equals(this.remoteNumber, caller.remoteNumber) &&
                Objects.equals(this.remoteAddressable, caller.remoteAddressable)
    }

    override fun hashCode(): Int {
        // Combines the same thirteen fields that equals compares, keeping the two consistent.
        return Objects.hash(channelId, callId, state, callDate, callDirection, localName, localNumber,
            localAddressable, phoneLine, personalLine, remoteName, remoteNumber, remoteAddressable)
    }

    override fun toString(): String {
        return "Caller(channelId=" + this.channelId + ", state=" + this.state + ", callDate=" + this.callDate + ", callDirection=" + this.callDirection + ", localName=" + this.localName + ", localNumber=" + this.localNumber + ", localAddressable=" + this.localAddressable + ", phoneLine=" + this.phoneLine + ", personalLine=" + this.personalLine + ", remoteName=" + this.remoteName + ", remoteNumber=" + this.remoteNumber + ", remoteAddressable=" + this.remoteAddressable + ")"
    }
}
