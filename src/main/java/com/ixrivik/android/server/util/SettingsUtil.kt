/*
 * Turns the server's SettingsModel objects into rest-client model objects: capabilities, SIP
 * credentials, presence, phone-line settings, call history entries and running calls. Every
 * function is stateless and independent, so they can be called in any order. convertToCall hands
 * both ends of a call to the private getChannel, and the convertToCaller overloads pass
 * addressables to AddressableApiUtils. Nullable nested fields are skipped, replaced by empty
 * lists, or given a default reference, so the result never carries a null collection.
 */
package com.ixrivik.android.server.util

import com.ixrivik.android.model.Call
import com.ixrivik.android.model.Channel
import com.ixrivik.android.server.model.SettingsModel
import com.ixrivik.restclient.model.AddressablePresenceInfo
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Caller
import com.ixrivik.restclient.model.Capabilities
import com.ixrivik.restclient.model.SIPInfo
import com.ixrivik.restclient.model.UserProfile
import com.ixrivik.restclient.model.UserStatus
import com.ixrivik.restclient.model.XCCPhoneLine
import com.ixrivik.restclient.model.XCCUserPhoneLine

object SettingsUtil {

    /**
     * The parameter is nullable, but require throws IllegalArgumentException on null, and Kotlin
     * then treats it as non-null. The flags and maxAttachmentSize are passed by position, so their
     * order must match the Capabilities constructor.
     */
    fun convertToCapabilities(capabilitiesModel: SettingsModel.CapabilitiesObject?): Capabilities {
        require(capabilitiesModel != null)
        return Capabilities(
            capabilitiesModel.smsServiceAvailable,
            capabilitiesModel.videoServiceAvailable,
            capabilitiesModel.emailServiceAvailable,
            capabilitiesModel.chatServiceAvailable,
            capabilitiesModel.calendarServiceAvailable,
            capabilitiesModel.queryBuilderServiceAvailable,
            capabilitiesModel.reportingServiceAvailable,
            capabilitiesModel.espaServiceAvailable,
            capabilitiesModel.callThroughEnabled,
            capabilitiesModel.pbxCallInitiationEnabled,
            capabilitiesModel.maxAttachmentSize
        )
    }

    fun convertToSIPInfo(sipObj: SettingsModel.SIPInfoObject): SIPInfo {
        return SIPInfo(sipObj.userName, sipObj.password, sipObj.sipserver)
    }

    /**
     * The status goes through toPresenceStatus before it is handed on. The message and busy flag
     * are passed through unchanged.
     */
    fun convertToAddressablePresenceInfo(presence: SettingsModel.PresenceObject): AddressablePresenceInfo {
        return AddressablePresenceInfo(
            presence.status.toPresenceStatus(),
            presence.message,
            presence.busy
        )
    }

    /**
     * Creates the line from its oid and common name, then copies each setting through a setter.
     * temporaryUserStatus becomes the current appointment status and userStatus becomes the
     * selected status, both parsed by UserStatus.fromString.
     */
    fun convertToPhoneSettings(settingsObj: SettingsModel.PhoneSettingsObject): XCCUserPhoneLine {
        val phoneLine = XCCUserPhoneLine(settingsObj.oid, settingsObj.commonName)
        phoneLine.setCurrentAppointmentStatus(UserStatus.fromString(settingsObj.temporaryUserStatus))
        phoneLine.selectedUserStatus = UserStatus.fromString(settingsObj.userStatus)
        phoneLine.setUserStatusMessage(settingsObj.message)
        phoneLine.setTimeout(settingsObj.timeout)
        phoneLine.setIsDoNotDisturb(settingsObj.doNotDisturb)
        phoneLine.setIsAnonymous(settingsObj.anonymous)
        phoneLine.setRedirectionNumber(settingsObj.redirection)
        phoneLine.setIsRedirectionActive(settingsObj.redirectionActive)
        phoneLine.setRedirectionTimeout(settingsObj.redirectionTimeout)
        phoneLine.setIsFallbackActive(settingsObj.fallbackActive)
        // When no fallback object is sent, setFallback is never called. The fallback line keeps
        // only its oid and common name.
        settingsObj.fallback?.let {
            phoneLine.setFallback(XCCPhoneLine(it.oid, it.commonName))
        }
        phoneLine.setIsVoicemailActive(settingsObj.voicemailActive)
        // A null listener list becomes an empty list. The result is always wrapped in a new
        // ArrayList, so the phone line never shares the mapped list.
        phoneLine.setListeners(
            ArrayList(
                settingsObj.listeners?.map {
                    // Each listener becomes a UserProfile built from oid and user name, with its
                    // session and failed-login details copied field by field.
                    UserProfile(it.oid, it.userName).apply {
                        setActive(it.active)
                        setHidden(it.hidden)
                        setLoginDate(it.loginDate)
                        setLogoutDate(it.logoutDate)
                        setServerHost(it.serverHost)
                        setClientHost(it.clientHost)
                        setClientHostAddress(it.clientHostAddress)

                        setLastFailedLogin(it.lastFailedLogin)
                        setLastFailedClientHost(it.lastFailedClientHost)
                        setAdministrator(it.isAdministrator)
                        setPrimaryLine(it.primaryLine)
                    }
                } ?: emptyList()
            )
        )
        return phoneLine
    }

    /**
     * The call is built from state, date and direction. The caller and callee channels are set
     * only when present, each through getChannel.
     */
    fun convertToCall(callObj: SettingsModel.CallObject): Call {
        val call = Call(callObj.state, callObj.callDate, callObj.callDirection)
        callObj.caller?.let {
            call.caller = getChannel(it)
        }
        callObj.callee?.let {
            call.callee = getChannel(it)
        }
        return call
    }

    /**
     * Arguments are positional. Local and remote addressables are converted only when non-null,
     * and the phone line is reduced to its oid and common name.
     */
    fun convertToCaller(callObj: SettingsModel.RunningCallObject): Caller {
        return Caller(
            callObj.callId,
            callObj.channelId,
            callObj.state,
            callObj.callDate,
            callObj.callDirection,
            callObj.localName,
            callObj.localNumber,
            callObj.localAddressable?.let { AddressableApiUtils.convertToAddressable(it) },
            callObj.phoneLine?.let { XCCPhoneLine(it.oid, it.commonName) },
            callObj.personalLine,
            callObj.remoteName,
            callObj.remoteNumber,
            callObj.remoteAddressable?.let { AddressableApiUtils.convertToAddressable(it) }
        )
    }

    /** Legacy variant of [convertToCaller]. */
    fun convertToCaller(callObj: SettingsModel.RunningCallObjectLegacy): Caller {
        // The legacy object fills the same positions as the other overload. Its id goes into the
        // channel-id slot, call id and local number are empty strings, direction and phone line
        // are null, and personal line is true. The callee supplies the local name and addressable,
        // the caller supplies the remote name and addressable, and phoneNumber becomes the remote
        // number.
        return Caller(
            "",
            callObj.id,
            callObj.state,
            callObj.callDate,
            null,
            callObj.callee?.commonName,
            "",
            callObj.callee?.let { AddressableApiUtils.convertToAddressable(it) },
            null,
            true,
            callObj.caller?.commonName,
            callObj.phoneNumber,
            callObj.caller?.let { AddressableApiUtils.convertToAddressable(it) }
        )
    }

    /**
     * Builds a Channel from the caller object, with its state string parsed by
     * Channel.ChannelState.fromString.
     */
    private fun getChannel(callerObject: SettingsModel.CallerObject): Channel {
        val addressable = callerObject.addressable
        // The addressable type is derived from objectType through getAddressableType. A missing
        // addressable produces a no-argument AddressableReference, so Channel always receives a
        // non-null reference.
        val addressableReference = if (addressable != null) {
            AddressableReference(
                addressable.oid,
                AddressableReference.getAddressableType(
                    addressable.objectType
                ),
                addressable.commonName
            )
        } else {
            AddressableReference()
        }
        return Channel(
            callerObject.channelId, callerObject.channelName, callerObject.flowId,
            Channel.ChannelState.fromString(callerObject.state), callerObject.creationDate,
            callerObject.phoneNumber, addressableReference, callerObject.isOriginator,
            callerObject.conferenceRoom, callerObject.parkingSlot, callerObject.linkedChannelId
        )
    }

    /**
     * Only the oid and common name are carried over.
     */
    fun convertToPhoneLine(phoneLine: SettingsModel.PhoneLineObject): XCCPhoneLine {
        return XCCPhoneLine(phoneLine.oid, phoneLine.commonName)
    }
}
