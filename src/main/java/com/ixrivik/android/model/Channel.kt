/*
 * Serializable model of one channel of a call, filled by Jackson or by the full constructor. Every
 * field is nullable, and isOriginator starts as false. Channel does not override equals or
 * hashCode, so two channels are equal only when they are the same object. ChannelState.fromString
 * maps state text onto the enum without throwing.
 */
package com.ixrivik.android.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.ixrivik.restclient.model.AddressableReference
import java.io.Serializable

/**
 * Any JSON property without a matching field is skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Channel : Serializable {

    var channelId: String? = null
    var channelName: String? = null
    var flowId: String? = null
    var state: ChannelState? = null
    var creationDate: String? = null
    var phoneNumber: String? = null
    var addressable: AddressableReference? = null

    var conferenceRoom: String? = null
    var parkingSlot: String? = null
    /**
     * Id of the channel with which it is linked !
     */
    var linkedChannelId: String? = null
    /**
     * Declared as nullable so that a JSON null can be stored, while the no-arg constructor leaves
     * it false.
     */
    var isOriginator: Boolean? = false

    constructor() {
    }

    /**
     * The isOriginator parameter is non-null, so this constructor can never set that field to
     * null.
     */
    constructor(channelId: String?, channelName: String?, flowId: String?, state: ChannelState?,
                creationDate: String?, phoneNumber: String?, addressable: AddressableReference?,
                isOriginator: Boolean, conferenceRoom: String?, parkingSlot: String?, linkedChannelId: String?) {
        this.channelId = channelId
        this.channelName = channelName
        this.flowId = flowId
        this.state = state
        this.creationDate = creationDate
        this.phoneNumber = phoneNumber
        this.addressable = addressable
        this.isOriginator = isOriginator
        this.conferenceRoom = conferenceRoom
        this.parkingSlot = parkingSlot
        this.linkedChannelId = linkedChannelId
    }

    override fun toString(): String {
        return "Channel{" +
                "channelId='" + channelId + '\''.toString() +
                ", channelName='" + channelName + '\''.toString() +
                ", flowId='" + flowId + '\''.toString() +
                ", state=" + state +
                ", creationDate='" + creationDate + '\''.toString() +
                ", phoneNumber='" + phoneNumber + '\''.toString() +
                ", addressable=" + addressable +
                ", isOriginator=" + isOriginator +
                ", conferenceRoom='" + conferenceRoom + '\''.toString() +
                ", parkingSlot='" + parkingSlot + '\''.toString() +
                ", linkedChannelId='" + linkedChannelId + '\''.toString() +
                '}'.toString()
    }

    enum class ChannelState {
        Down, OffHook, Dialing, Ring, Ringing, Up, Busy;

        companion object {
            /**
             * Returns null for null, empty or blank input, where trim drops every char up to and
             * including the space. Matching is exact and case-sensitive against the enum names, so
             * "Ringing" gives Ringing while "ringing" or "Unknown" gives null instead of the
             * exception that valueOf would throw.
             */
            fun fromString(state: String?): ChannelState? {
                if (state == null || state.trim { it <= ' ' }.isEmpty()) {
                    return null
                }
                for (channelState in values()) {
                    if (state == channelState.name) {
                        return channelState
                    }
                }
                return null
            }
        }
    }

}
