/*
 * Bridges the app's SIP calls to Android Telecom. The companion's newIncomingCall and
 * newOutgoingCall register a phone account for each call, whose handle id is the call id. They
 * then run permission and policy checks, put existing calls on hold and hand the call to
 * TelecomManager. Telecom calls back into onCreateIncomingConnection or
 * onCreateOutgoingConnection, which build an IxrivikConnection and store it in the static
 * connections map keyed by its callId. Later state changes (dialing, ringing, active, hold,
 * disconnect, audio route) arrive by call id through the companion functions, which look up that
 * map and only log a warning when the id is unknown.
 */
package com.ixrivik.android.voip

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.app.ActivityCompat

import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.AnalyticsLabel
import com.ixrivik.android.util.analytics.AnalyticsValue
import com.ixrivik.android.util.analytics.IxrivikAnalytics

import java.util.ArrayList
import java.util.HashMap

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The connections map lives in the companion, not in the service instance, so the static setters
 * below can reach connections created by any instance of this service.
 */
class IxrivikConnectionService : ConnectionService(), KoinComponent {

    /**
     * Injected lazily through Koin; in this class it is used only when Telecom reports a failed
     * outgoing connection.
     */
    val ixrivikAnalytics: IxrivikAnalytics by inject()

    /**
     * Receives the call id of the SIP session matched to each incoming connection.
     */
    private val prefs: IxrivikPreferences by inject()

    override fun onCreate() {
        Log.d(TAG, "created")
    }


    /**
     * Creates the outgoing {@link Connection} requested through {@link android.telecom.TelecomManager#placeCall}.
     * <p>
     * The connection is put in the dialing state and tracked by its call id.
     *
     * @see TelecomManager#placeCall
     * @see PhoneAccount
     */
    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        FL.d(TAG, "onCreateOutgoingConnection()::${connectionManagerPhoneAccount?.id}")

        val connection = IxrivikConnection()

        // A null request leaves the address and extras unset, and the video state below then falls
        // back to audio-only.
        request?.let {
            connection.setAddress(it.address, TelecomManager.PRESENTATION_UNKNOWN)
            // The request's extras replace the connection's extras here; the later putExtras adds
            // the handle key on top of them instead of replacing them.
            connection.extras = it.extras
        }

        connection.audioModeIsVoip = true

        connection.videoState = request?.videoState ?: VideoProfile.STATE_AUDIO_ONLY

        // On the new Telecom API path the connection is self-managed and the request's account
        // handle is copied into extras under EXTRA_PHONE_ACCOUNT_HANDLE. A null request or handle
        // throws, so Telecom gets no connection and nothing is stored in the map.
        if (ConnectionUtils.supportsNewTelecomApi()) {
            connection.connectionProperties = Connection.PROPERTY_SELF_MANAGED
            val extras = Bundle()
            val accountHandle = request?.accountHandle
            if (accountHandle != null && request != null) {
                extras.putParcelable(EXTRA_PHONE_ACCOUNT_HANDLE, accountHandle)
                connection.putExtras(extras)
            } else {
                throw IllegalStateException("No PhoneAccountHandle provided in request")
            }
        }
        connection.setDialing()
        // Resolves to the companion's one-argument addConnection, which stores the connection
        // under its callId so the setConnection functions can find it later.
        addConnection(connection)
        return connection
    }


    /**
     * Indicates that a request to create an outgoing {@link Connection} has failed.
     * <p>
     * Typically created from a request originating from a {@link android.telecom.TelecomManager#placeCall} in
     * {@link #onCreateOutgoingConnection}.
     *
     * @param connectionManagerPhoneAccount See description at
     *      {@link #onCreateOutgoingConnection(PhoneAccountHandle, ConnectionRequest)}.
     * @param request Details about the outgoing call.
     */
    override fun onCreateOutgoingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        FL.e(TAG, "onCreateOutgoingConnectionFailed()::Failed for request = $request")
        // The same analytics event is logged for every failure, whatever the request holds.
        ixrivikAnalytics.logEvent(AnalyticsEvent.ERROR_MULTIPLE_OUTGOING_CALL, AnalyticsLabel.NUMBER, AnalyticsValue.CALL)
    }


    /**
     * Creates the incoming {@link Connection} requested through {@link android.telecom.TelecomManager#addNewIncomingCall}.
     * <p>
     * The caller name is taken from the matching SIP session and the connection is put in the ringing state.
     */
    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        FL.d(TAG, "IxrivikConnection onCreateIncomingConnection()::${connectionManagerPhoneAccount?.id}")
        val connection = IxrivikConnection()
        // Same address, extras and audio setup as the outgoing path.
        request?.let {
            connection.setAddress(it.address, TelecomManager.PRESENTATION_UNKNOWN)
            connection.extras = it.extras
        }

        connection.audioModeIsVoip = true
        connection.videoState = request?.videoState ?: VideoProfile.STATE_AUDIO_ONLY

        // Same self-managed setup and handle check as the outgoing path. It runs before the
        // session lookup, so a missing handle throws before prefs are touched.
        if (ConnectionUtils.supportsNewTelecomApi()) {
            connection.connectionProperties = Connection.PROPERTY_SELF_MANAGED
            val extras = Bundle()
            val accountHandle = request?.accountHandle
            if (accountHandle != null && request != null) {
                extras.putParcelable(EXTRA_PHONE_ACCOUNT_HANDLE, accountHandle)
                connection.putExtras(extras)
            } else {
                throw IllegalStateException("No PhoneAccountHandle provided in request")
            }
        }
        // The handle id is the callId given to registerPhoneAccount, so it matches the SIP
        // session's call id. With no session the connection still rings, but without a caller
        // display name and without updating prefs.
        val session = SIPManager.instance?.getSessionByCallId(connectionManagerPhoneAccount?.id)
        if (session != null) {
            connection.setCallerDisplayName(session.remoteName, TelecomManager.PRESENTATION_ALLOWED)
            prefs.SIPcallerId = session.callId
        } else {
            FL.d(TAG, "IxrivikConnection onCreateIncomingConnection() session NULL!!!!!")
        }
        FL.d(TAG, "IxrivikConnection onCreateIncomingConnection() session CALL ID::${session?.callId}")

        // Below API 28 the service asks the connection to show the incoming-call UI itself before
        // ringing; from API 28 on this call is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            connection.onShowIncomingCallUi()
        }
        // Ringing is set before the connection is stored, so a later setConnectionActive for this
        // call id finds it already ringing.
        connection.setRinging()


        addConnection(connection)
        return connection
    }


    /**
     * Called by Telecom when a request to create an incoming {@link Connection} was denied.
     * The failure is logged and no connection is created.
     *
     * @param connectionManagerPhoneAccount See description at
     *      {@link #onCreateIncomingConnection(PhoneAccountHandle, ConnectionRequest)}.
     * @param request The incoming connection request.
     */
    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        // Telecom denying an incoming connection is logged; the call is simply not created.
        FL.e(TAG, "onCreateIncomingConnectionFailed()::Failed for request = $request")
    }


    /**
     * Called by Telecom when the user attempts to make two connections conferenceable.
     *
     * @param connection1 A {@link Connection}.
     * @param connection2 Another {@link Connection}.
     */
    override fun onConference(connection1: Connection?, connection2: Connection?) {
        // Safe casts turn a connection that is not an IxrivikConnection into null here, but the
        // original objects are still added to the conference below as passed.
        val conn1 = connection1 as? IxrivikConnection
        val conn2 = connection2 as? IxrivikConnection

        FL.d(TAG, "onConference()::${conn1?.callId} - ${conn2?.callId}")

        // The handle comes from the first connection that has one. It throws only when neither
        // connection is a IxrivikConnection with a handle.
        val handle = (conn1?.phoneAccountHandle ?: conn2?.phoneAccountHandle)
            ?: throw IllegalArgumentException("onConference()::Both connections are null")
        // The conference takes the first handle found, from connection1 if it has one, otherwise
        // from connection2.
        val conference = IxrivikConference(handle)
        conference.addConnection(connection1)
        conference.addConnection(connection2)

        addConference(conference)
    }


    companion object {
        /**
         * Key under which both onCreate methods store the request's PhoneAccountHandle in the
         * connection's extras.
         */
        const val EXTRA_PHONE_ACCOUNT_HANDLE = "com.ixrivik.android.voip.PHONE_ACCOUNT_HANDLE"

        private const val TAG = "IxrivikConnectionService"

        /**
         * Maps callId to connection for all calls this process tracks. Entries are added by the
         * two onCreate methods and dropped only by removeConnection.
         */
        private val connections = HashMap<String, IxrivikConnection>()


        private fun addConnection(connection: IxrivikConnection) {
            Log.i(TAG, "addConnection()::${connection.callId}")
            // A second connection with the same callId replaces the first; the earlier one can
            // then no longer be reached through this map.
            connections[connection.callId] = connection
        }

        /**
         * Removes by the connection's callId, so an entry that was since replaced under the same
         * id is removed as well.
         */
        internal fun removeConnection(connection: IxrivikConnection) {
            Log.i(TAG, "removeConnection()::${connection.callId}")
            connections.remove(connection.callId)
        }

        /**
         * Each setter below looks up the call id and, when no entry exists, only logs a warning
         * and changes nothing.
         */
        fun setConnectionRinging(callId: String) {
            Log.d(TAG, "setConnectionRinging()::$callId")
            val connection = connections[callId]
            if (connection != null) {
                connection.setRinging()
            } else {
                FL.w(TAG, "setConnectionRinging()::No connection found for [$callId]")
            }
        }

        fun setConnectionDialing(callId: String) {
            Log.d(TAG, "setConnectionDialing()::$callId")
            val connection = connections[callId]
            if (connection != null) {
                connection.setDialing()
            } else {
                FL.w(TAG, "setConnectionDialing()::No connection found for [$callId]")
            }
        }

        /**
         * @return True if there is a connection available, false otherwise
         */
        fun setConnectionActive(callId: String): Boolean {
            Log.w(TAG, "setConnectionActive()::$callId")
            val connection = connections[callId]
            // Unlike the other setters, it returns false for an unknown call id, so the caller can
            // tell that nothing was made active.
            return if (connection != null) {
                connection.setActive()
                connection.conferenceables
                true
            } else {
                FL.w(TAG, "setConnectionActive()::No connection found for [$callId]")
                false
            }
        }

        fun setConnectionHolding(callId: String) {
            Log.d(TAG, "setConnectionHolding()::$callId")
            val connection = connections[callId]
            if (connection != null) {
                connection.setOnHold()
            } else {
                FL.w(TAG, "setConnectionHolding()::No connection found for [$callId]")
            }
        }

        /**
         * Called by newIncomingCall and newOutgoingCall just before a new call is handed to
         * Telecom, so every existing call is on hold when the new one arrives.
         */
        private fun setAllConnectionsHolding() {
            getAllConnections().forEach {
                it.setOnHold()
            }
        }

        fun setConnectionDisconnected(callId: String, cause: DisconnectCause) {
            Log.i(TAG, "setConnectionDisconnected()::$callId::$cause")
            val connection = connections[callId]
            if (connection != null) {

                // On devices flagged by ConnectionUtils.isSamsungDevice, the connection is first
                // put on hold and, on the new API path, marked as an external call before it is
                // disconnected. Other devices go straight to disconnected.
                if (ConnectionUtils.isSamsungDevice) {
                    connection.setOnHold()
                    if (ConnectionUtils.supportsNewTelecomApi()) {
                        connection.connectionProperties =
                            Connection.PROPERTY_SELF_MANAGED or Connection.PROPERTY_IS_EXTERNAL_CALL
                    }
                }

                // destroy follows setDisconnected. This function does not remove the map entry
                // itself; that is left to removeConnection.
                connection.setDisconnected(cause)
                connection.destroy()
            } else {
                FL.w(TAG, "setConnectionDisconnected()::No connection found for [$callId]")
            }
        }

        /**
         * Passes newRoute to Connection.setAudioRoute, so it must be a CallAudioState route
         * constant. Nothing happens on the older API path.
         */
        fun updateAudioRoute(newRoute: Int) {
            if (ConnectionUtils.supportsNewTelecomApi()) {
                getAllConnections().forEach { it.setAudioRoute(newRoute) }
            }
        }

        /**
         * Calls onAbort on every stored connection, iterating over a snapshot of the map.
         */
        fun abortAllConnections() {
            getAllConnections().forEach {
                it.onAbort()
            }
        }

        private fun getAllConnections(): List<IxrivikConnection> {
            // Copies the values so the loops over them are not disturbed if a callback removes map
            // entries while they run.
            return ArrayList(connections.values)
        }

        /**
         * @param address Used as phone account label and, when present, as phone account address.
         * @param callId callId which is used as phone account handle id
         */
        fun newIncomingCall(
            context: Context,
            address: Uri?,
            callId: String
        ): NewCallResult {
            // The checks run in this order: register the account, check CALL_PHONE, check whether
            // Telecom permits the call, then hold and add. Only a missing permission gives
            // RecoverableError; every other failure gives FatalError.
            val handle: PhoneAccountHandle = try {
                registerPhoneAccount(context, address, callId)
            } catch (e: Exception) {
                FL.e(TAG, "newIncomingCall()::registerPhoneAccount()::Failed: ${e.message}")
                return NewCallResult.FatalError("Failed to register phone account: ${e.message}")
            }

            // From here on, every failure unregisters the account just registered, so a refused
            // call leaves no phone account behind for its call id.
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CALL_PHONE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                FL.e(TAG, "newIncomingCall()::[${handle.id}]::CALL_PHONE permission is not granted")
                unregisterPhoneAccount(context, handle)
                return NewCallResult.RecoverableError("CALL_PHONE permission is not granted")
            }

            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            // isIncomingCallPermitted is asked only on the new API path. Any exception from it is
            // handled like a refusal.
            try {
                if (ConnectionUtils.supportsNewTelecomApi()) {
                    if (!telecomManager.isIncomingCallPermitted(handle)) {
                        FL.e(
                            TAG,
                            "newIncomingCall()::[${handle.id}]::Incoming call is not permitted"
                        )
                        unregisterPhoneAccount(context, handle)
                        return NewCallResult.FatalError("Incoming call is not permitted")
                    }
                }
            } catch (e: Exception) {
                FL.e(TAG, "newIncomingCall()::[${handle.id}]::Exception caught: ${e.message}")
                unregisterPhoneAccount(context, handle)
                return NewCallResult.FatalError("Incoming call is not permitted")
            }

            // Every existing connection is put on hold once the checks above pass, just before
            // the new call is added, so only the new call can go active.
            setAllConnectionsHolding()

            return try {
                // With null extras, Telecom answers by calling onCreateIncomingConnection with
                // this handle, whose id is callId.
                telecomManager.addNewIncomingCall(handle, null)
                FL.i(TAG, "newIncomingCall()::addNewIncomingCall()::${handle.id}")
                NewCallResult.NoError
            } catch (e: Exception) {
                FL.e(TAG, "newIncomingCall()::addNewIncomingCall()::Failed: ${e.message}")
                unregisterPhoneAccount(context, handle)
                NewCallResult.FatalError("Failed to register incoming call: ${e.message}")
            }
        }

        /**
         * Follows the same register, permission, hold and hand-off order as newIncomingCall, with
         * an outgoing-permission check and an emergency-number refusal inserted before the hold.
         */
        fun newOutgoingCall(context: Context, address: Uri?, callId: String): NewCallResult {

            val handle: PhoneAccountHandle = try {
                registerPhoneAccount(context, address, callId)
            } catch (e: Exception) {
                FL.e(TAG, "newOutgoingCall()::registerPhoneAccount()::Failed: ${e.message}")
                return NewCallResult.FatalError("Failed to register phone account: ${e.message}")
            }

            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CALL_PHONE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                FL.e(TAG, "newOutgoingCall()::[${handle.id}]::CALL_PHONE permission is not granted")
                unregisterPhoneAccount(context, handle)
                return NewCallResult.RecoverableError("CALL_PHONE permission is not granted")
            }

            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

            // The outgoing-permission check runs only on API 28 and later, and is skipped when
            // Flags.isChromeBook is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (!Flags.isChromeBook && !telecomManager.isOutgoingCallPermitted(handle)) {
                    FL.e(
                        TAG,
                        "newOutgoingCall()::[${handle.id}]::Outgoing call is not permitted"
                    )
                    unregisterPhoneAccount(context, handle)
                    return NewCallResult.FatalError("Outgoing call is not permitted")
                }
            }

            // number is the part after the scheme; for example, sip:100@host gives 100@host. A
            // null address skips the emergency check entirely.
            val number = address?.schemeSpecificPart
            if (number != null) {
                // API 29 and later ask TelephonyManager; older versions use PhoneNumberUtils.
                val isEmergencyNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    tm.isEmergencyNumber(number)
                } else {
                    PhoneNumberUtils.isEmergencyNumber(number)
                }

                // An emergency number is refused with FatalError, and the account is unregistered
                // before returning.
                if (isEmergencyNumber) {
                    FL.e(
                        TAG,
                        "newOutgoingCall()::[${handle.id}]::Emergency call is not permitted"
                    )
                    unregisterPhoneAccount(context, handle)
                    return NewCallResult.FatalError("Emergency call is not permitted")
                }
            }

            // The handle in the extras tells Telecom which account placeCall uses; the account's
            // ComponentName points at this service. The video-state extra keeps the call
            // audio-only.
            val bundle = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
                putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoProfile.STATE_AUDIO_ONLY)
            }

            setAllConnectionsHolding()

            return try {
                telecomManager.placeCall(address, bundle)
                FL.i(TAG, "newOutgoingCall()::placeCall()::${handle.id}")
                NewCallResult.NoError
            } catch (e: Exception) {
                FL.e(TAG, "newOutgoingCall()::placeCall()::Failed: ${e.message}")
                unregisterPhoneAccount(context, handle)
                NewCallResult.FatalError("Failed to register outgoing call: ${e.message}")
            }
        }

        /**
         * Registers one phone account per call. Its handle names this service and uses callId as
         * the id, so registering the same callId again yields an equal handle.
         */
        private fun registerPhoneAccount(context: Context, address: Uri?, callId: String): PhoneAccountHandle {
            val componentName = ComponentName(context, IxrivikConnectionService::class.java.name)
            val phoneAccountHandle = PhoneAccountHandle(componentName, callId)
            // The label is the full address string, for example sip:100@host, or the
            // unknown-caller string when the address is null.
            val label = address?.toString() ?: context.getString(R.string.unknown)

            val phoneAccountBuilder = PhoneAccount
                .builder(phoneAccountHandle, label)
                .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                // This is a separate statement acting on the builder, not part of the chain above;
                // the account's address is set only when one is known.
                if (address != null) phoneAccountBuilder.setAddress(address)

            // Check if android supports the new telecom api and set properties
            if (ConnectionUtils.supportsNewTelecomApi()) {
                // Self-managed capability is requested only on the new API path, matching the
                // self-managed connection property set in the onCreate methods.
                phoneAccountBuilder.setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            }


            val phoneAccount = phoneAccountBuilder.build()
            FL.i(TAG, "registerPhoneAccount()::${phoneAccountHandle.id}")

            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            telecomManager.registerPhoneAccount(phoneAccount)
            return phoneAccountHandle
        }

        internal fun unregisterPhoneAccount(
            context: Context,
            phoneAccountHandle: PhoneAccountHandle?
        ) {
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            // A null handle is only logged; Telecom is not called.
            if (phoneAccountHandle != null) {
                telecomManager.unregisterPhoneAccount(phoneAccountHandle)
            } else {
                Log.e(TAG, "unregisterPhoneAccount()::phoneAccountHandle is null")
            }
        }

    }

}
