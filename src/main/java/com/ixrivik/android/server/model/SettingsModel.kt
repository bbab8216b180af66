/*
 * Declares the Gson-mapped shapes of JSON replies from a server: setting values, feature
 * capabilities, SIP credentials, phone settings, presence, calls and phone lines. Most
 * single-value replies carry their payload under the JSON key "object", so a small wrapper class
 * holds one field for that key and a nested class holds the actual fields. List replies put such
 * wrappers in an array under "data", giving a three-level path such as
 * GetCallsResponse.data[i].runningCall.callId. Call data has a current shape and a legacy shape,
 * and both reuse Call.CallState, Call.CallDirection and AddressableObject.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName
import com.ixrivik.android.model.Call
import com.ixrivik.restclient.model.UserStatus
import com.ixrivik.restclient.model.XCCPhoneLine
import com.ixrivik.restclient.model.IxrivikObjectType

/**
 * Holds no state and serves only as a namespace, since its nested classes are not marked inner and
 * so can be created without a SettingsModel instance.
 */
class SettingsModel{
	/**
	 * Maps a reply whose "object" is a bare boolean, so {"object": true} yields value == true.
	 */
	data class BooleanData(
			@SerializedName("object")
			val value: Boolean
	)

	/**
	 * Maps a reply whose "object" is a bare string, so {"object": "abc"} yields value == "abc".
	 */
	data class StringData(
			@SerializedName("object")
			val value: String
	)

	/**
	 * Unlike its siblings, this reads the key "value", not "object", so a reply shaped {"object":
	 * "x"} leaves its field unfilled.
	 */
	data class CallThroughData(
			@SerializedName("value")
			val value: String
	)

	/**
	 * The list is nullable, so callers must handle both a null list (key absent or null in the
	 * JSON) and an empty one.
	 */
	data class StringListData(
			@SerializedName("object")
			val value: List<String>?
	)

	/**
	 * Wraps the capabilities payload under "object", so the flags are reached as
	 * capabilitiesObject.smsServiceAvailable and so on.
	 */
	data class CapabilitiesData(
			@SerializedName("object")
			val capabilitiesObject: CapabilitiesObject
	)

	data class CapabilitiesObject(
			@SerializedName("smsServiceAvailable")
			val smsServiceAvailable: Boolean,
			@SerializedName("videoServiceAvailable")
			val videoServiceAvailable: Boolean,
			@SerializedName("emailServiceAvailable")
			val emailServiceAvailable: Boolean,
			@SerializedName("chatServiceAvailable")
			val chatServiceAvailable: Boolean,
			@SerializedName("calendarServiceAvailable")
			val calendarServiceAvailable: Boolean,
			@SerializedName("queryBuilderServiceAvailable")
			val queryBuilderServiceAvailable: Boolean,
			@SerializedName("reportingServiceAvailable")
			val reportingServiceAvailable: Boolean,
			@SerializedName("espaServiceAvailable")
			val espaServiceAvailable: Boolean,
			@SerializedName("scheduledCallServiceAvailable")
			val scheduledCallServiceAvailable: Boolean,
			@SerializedName("callThroughEnabled")
			val callThroughEnabled: Boolean,
			@SerializedName("pbxCallInitiationEnabled")
			val pbxCallInitiationEnabled: Boolean,
			@SerializedName("blindTransferEnabled")
			val blindTransferEnabled: Boolean,
			@SerializedName("twinThroughSoftphoneEnabled")
			val twinThroughSoftphoneEnabled: Boolean,
			@SerializedName("outlookServiceEnabled")
			val outlookServiceEnabled: Boolean,
			@SerializedName("pauseCallRecordingEnabled")
			val pauseCallRecordingEnabled: Boolean,
			@SerializedName("callParkingNumber")
			val callParkingNumber: String,
			@SerializedName("licenseExpired")
			val licenseExpired: Boolean,
			@SerializedName("maxAttachmentSize")
			val maxAttachmentSize: Int,
			@SerializedName("hideCallsOverview")
			val hideCallsOverview: Boolean
	)

    // SIPInfo
    data class SIPInfoData(
            @SerializedName("object")
            val sipInfo: SIPInfoObject
    )

    /**
     * userName and password are non-null, but sipserver is nullable, so a reply without a server
     * address still parses and callers must handle its absence. Its JSON key is all lower case,
     * "sipserver".
     */
    data class SIPInfoObject(
            @SerializedName("userName")
            val userName: String,
            @SerializedName("password")
            val password: String,
            @SerializedName("sipserver")
            val sipserver: String?
    )

	// Phone settings
	data class PhoneSettingsData(
			@SerializedName("object")
			val phoneSettings: PhoneSettingsObject
	)

	// UserStatus
	data class StatusData(
		@SerializedName("object")
		val status: UserStatus?
	)

	// PresenceData
	data class PresenceData(
		@SerializedName("object")
		val presence: PresenceObject
	)

	// Presence
	data class PresenceObject(
		@SerializedName("status")
		val status: UserStatus,
		@SerializedName("statusIcon")
		val statusIcon: String?,
		@SerializedName("message")
		val message: String?,
		@SerializedName("busy")
		val busy: Boolean
	)

	/**
	 * Phone settings
	 */
	data class PhoneSettingsObject(
			@SerializedName("message")
			val message: String,
			@SerializedName("timeout")
			val timeout: Int,
			@SerializedName("doNotDisturb")
			val doNotDisturb: Boolean,
			@SerializedName("anonymous")
			val anonymous: Boolean,
			@SerializedName("listeners")
			val listeners: List<UserProfile>?,
			@SerializedName("redirection")
			val redirection: String?,
			@SerializedName("redirectionActive")
			val redirectionActive: Boolean,
			@SerializedName("redirectionTimeout")
			val redirectionTimeout: Int,
			@SerializedName("fallback")
			val fallback: PhoneLineObject?,
			@SerializedName("fallbackActive")
			val fallbackActive: Boolean,
			@SerializedName("voicemailActive")
			val voicemailActive: Boolean,
			@SerializedName("userStatus")
			val userStatus: String?,
			@SerializedName("temporaryUserStatus")
			val temporaryUserStatus: String?,
			@SerializedName("permissions")
			val permissions: String?,
			@SerializedName("commonName")
			val commonName: String?,
			@SerializedName("oid")
			val oid: String?,
			@SerializedName("objectType")
			val objectType: IxrivikObjectType = IxrivikObjectType.XCCUserPhoneLine
	)

    /**
     * Phone settings listeners
     */
    data class UserProfile(
            @SerializedName("userName")
            val userName: String,
            @SerializedName("active")
            val active: Boolean,
		    @SerializedName("hidden")
            val hidden: Boolean,
            @SerializedName("loginDate")
            val loginDate: String,
            @SerializedName("logoutDate")
            val logoutDate: String,
            @SerializedName("serverHost")
            val serverHost: String,
            @SerializedName("clientHost")
            val clientHost: String,
            @SerializedName("clientHostAddress")
            val clientHostAddress: String,
            @SerializedName("lastFailedLogin")
            val lastFailedLogin: String,
            @SerializedName("lastFailedClientHost")
            val lastFailedClientHost: String,
            @SerializedName("isAdministrator")
            val isAdministrator: Boolean,
            @SerializedName("oid")
            val oid: String?,
            @SerializedName("primaryLine")
            val primaryLine: XCCPhoneLine
    )
	// ---------------------------------------------------------------------------------------------
	// Get Callers (single call)
	data class GetCallersResponse(
			@SerializedName("data")
			val data: List<CallerModel>
	)

	/**
	 * Each element of GetCallersResponse.data wraps one CallObject under "object", held in the
	 * property named contact.
	 */
	data class CallerModel(
			@SerializedName("object")
			val contact: CallObject
	)

	/**
	 * Describes one call through two CallerObject entries, caller and callee. Every field is
	 * nullable, so a partial record parses and each read needs a null check.
	 */
	data class CallObject(
			@SerializedName("state")
			val state: Call.CallState?,
			@SerializedName("callDate")
			val callDate: String?,
			@SerializedName("callDirection")
			val callDirection: Call.CallDirection?,
			@SerializedName("caller")
			val caller: CallerObject?,
			@SerializedName("callee")
			val callee: CallerObject?
	)


	/**
	 * Describes one side of a call. All fields are nullable strings except isOriginator, a
	 * non-null Boolean, and addressable, which reuses AddressableObject.
	 */
	data class CallerObject(
			@SerializedName("channelId")
			val channelId: String?,
			@SerializedName("channelName")
			val channelName: String?,
			@SerializedName("flowId")
			val flowId: String?,
			@SerializedName("state")
			val state: String?,
			@SerializedName("creationDate")
			val creationDate: String?,
			@SerializedName("phoneNumber")
			val phoneNumber: String?,
			@SerializedName("conferenceRoom")
			val conferenceRoom: String?,
			@SerializedName("parkingSlot")
			val parkingSlot: String?,
			@SerializedName("linkedChannelId")
			val linkedChannelId: String?,
			@SerializedName("isOriginator")
			val isOriginator: Boolean,
			@SerializedName("addressable")
			val addressable: AddressableObject?
	)

	// ---------------------------------------------------------------------------------------------
	// Get Calls (all calls)
	data class GetCallsResponse(
			@SerializedName("data")
			val data: List<CallModel>
	)

	/**
	 * Each element of GetCallsResponse.data wraps one RunningCallObject under "object", in the
	 * current call format.
	 */
	data class CallModel(
			@SerializedName("object")
			val runningCall: RunningCallObject
	)

	/**
	 * Running call
	 */
	data class RunningCallObject(
			@SerializedName("callId")
			val callId: String?,
			@SerializedName("channelId")
			val channelId: String?,
			@SerializedName("state")
			val state: Call.CallState?,
			@SerializedName("callDate")
			val callDate: String?,
			@SerializedName("callDirection")
			val callDirection: Call.CallDirection?,
			@SerializedName("localName")
			val localName: String?,
			@SerializedName("localNumber")
			val localNumber: String?,
			@SerializedName("localAddressable")
			val localAddressable: AddressableObject?,
			@SerializedName("phoneLine")
			val phoneLine: PhoneLineObject?,
			@SerializedName("personalLine")
			val personalLine: Boolean?,
			@SerializedName("remoteName")
			val remoteName: String?,
			@SerializedName("remoteNumber")
			val remoteNumber: String?,
			@SerializedName("remoteAddressable")
			val remoteAddressable: AddressableObject?
	)

	// ---------------------------------------------------------------------------------------------
	// Get All PhoneLines
	data class GetPhoneLinesResponse(
			@SerializedName("data")
			val data: List<PhoneLineModel>
	)

	/**
	 * Each element of GetPhoneLinesResponse.data wraps one PhoneLineObject under "object".
	 */
	data class PhoneLineModel(
			@SerializedName("object")
			val phoneLine: PhoneLineObject
	)

	/**
	 * This type also appears as PhoneSettingsObject.fallback and RunningCallObject.phoneLine. When
	 * it is built in Kotlin without objectType, the default is IxrivikObjectType.XCCPhoneLine,
	 * whereas PhoneSettingsObject defaults to XCCUserPhoneLine.
	 */
	data class PhoneLineObject(
			@SerializedName("oid")
			val oid: String?,
			@SerializedName("commonName")
			val commonName: String?,
			@SerializedName("objectType")
			val objectType: IxrivikObjectType = IxrivikObjectType.XCCPhoneLine
	)

	// ---------------------------------------------------------------------------------------------
	// Legacy API calls
	/**
	 * Legacy get calls response. (The old API)
	 */
	data class GetCallsResponseLegacy(
			@SerializedName("data")
			val data: List<CallModelLegacy>
	)

	/**
	 * Each element of GetCallsResponseLegacy.data wraps one RunningCallObjectLegacy. That older
	 * shape identifies the call by "id" and "phoneNumber" and holds caller and callee as
	 * AddressableObject directly, with no CallerObject in between, so the two call formats cannot
	 * be read through one type.
	 */
	data class CallModelLegacy(
			@SerializedName("object")
			val runningCall: RunningCallObjectLegacy
	)

	/**
	 * Running call
	 */
	data class RunningCallObjectLegacy(
			@SerializedName("id")
			val id: String?,
			@SerializedName("phoneNumber")
			val phoneNumber: String?,
			@SerializedName("callDate")
			val callDate: String?,
			@SerializedName("state")
			val state: Call.CallState?,
			@SerializedName("caller")
			val caller: AddressableObject?,
			@SerializedName("callee")
			val callee: AddressableObject?
	)
}
