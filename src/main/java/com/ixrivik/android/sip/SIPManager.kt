/*
 * Runs an Android service that owns the PortSip SDK object, registers it with a SIP server and
 * keeps every call as a SIPSession in one shared list. A login starts in onStartCommand or
 * loginToIxrivikServer, which fetches credentials from the settings API and hands them to login.
 * login configures the SDK in a fixed order and ends in registerServer. The SDK reports back
 * through the OnPortSIPEvent callbacks, mainly onRegisterSuccess and onRegisterFailure. Call
 * actions look a session up by callId, call the SDK, drive the session's state machine and
 * broadcast the change. The companion exposes the live service, and Flags and prefs hold the login
 * state other components read.
 */
package com.ixrivik.android.sip

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.preference.PreferenceManager
import android.telecom.DisconnectCause
import android.text.TextUtils
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bosphere.filelogger.FL
import com.portsip.OnPortSIPEvent
import com.portsip.PortSipEnumDefine
import com.portsip.PortSipSdk
import com.ixrivik.android.App
import com.ixrivik.android.R
import com.ixrivik.android.activity.IncomingCallActivity
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.avatar.AvatarDataSource
import com.ixrivik.android.dialer.CallAudioHandler
import com.ixrivik.android.dialer.CallManager
import com.ixrivik.android.enums.NavigationFromCall
import com.ixrivik.android.model.CallScreenCallerIDData
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.android.service.KeepAliveService
import com.ixrivik.android.service.RunningCallJobService
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.IxrivikNotifications
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.logging.LogUtils
import com.ixrivik.android.util.publisher.AppEvent
import com.ixrivik.android.util.publisher.AppEventPublisher
import com.ixrivik.android.util.publisher.SipLoginStatus
import com.ixrivik.android.voip.ConnectionUtils
import com.ixrivik.android.voip.NewCallResult
import com.ixrivik.android.voip.IxrivikConnectionService
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.CallStrategy
import com.ixrivik.restclient.model.PrepareCallInfo
import com.ixrivik.restclient.model.SIPInfo
import com.ixrivik.restclient.util.DateFormatter

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.util.Date
import java.util.Random
import java.util.UUID

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Acts as a started service, as the listener for all PortSip SDK events and as a Koin component,
 * so one object links the SDK callbacks, the session list and the injected app services.
 */
class SIPManager : Service(), OnPortSIPEvent, KoinComponent {

    /**
     * Tells whether the pending registration came from registerServer (LOGIN) or from
     * refreshSIPRegistration (REFRESH), so logEventWithTimePassed files its duration under the
     * matching analytics event.
     */
    enum class SIPREGISTRATION {
        LOGIN, REFRESH
    }

    /**
     * Callback for updateSessionWithAddressable; changed is true only when the lookup altered the
     * session, so processSIPMessage broadcasts a second update only in that case.
     */
    interface AddressableSIPUpdater {
        fun onFinished(changed: Boolean)
    }

    /**
     * Handed to setLicenseKey during login; only a result of -60086 stops the login there, while
     * any other non-zero result is logged and the login goes on.
     */
    private val licenceKey = "YOUR_PORTSIP_LICENSE_KEY"

    companion object : KoinComponent {
        /**
         * Set in onCreate and re-pointed in onInviteIncoming when it refers to a different object;
         * onDestroy clears it only while it still refers to the service being destroyed.
         * reInitSIP, toggleSipService and tryToReRegisterBecauseRefreshFailed treat null as "no
         * service running".
         */
        var instance: SIPManager? = null
            private set

        /**
         * Resolved lazily through Koin on the companion, so startSipService can read callStrategy
         * without a live service object.
         */
        val capabilityPrefs: CapabilityPrefs by inject()

        /**
         * Both zeros are passed unchanged to initialize and setSrtpPolicy for every login started
         * from this class, including the re-login in tryToReRegisterBecauseRefreshFailed.
         */
        val DEFAULT_TRANSPORT_TYPE = 0
        val DEFAULT_SRTP_POLICY = 0

        /**
         * onStartCommand reads PARAM_LOGIN_IXRIVIK to decide whether to log in;
         * oldLogicNoConnectionService puts PARAM_CALL_NAME and PARAM_CALL_ID on the
         * IncomingCallActivity intent.
         */
        val PARAM_LOGIN_IXRIVIK = "login_to_ixrivik_server_on_start"
        val PARAM_CALL_ID = "callId"
        val PARAM_OUTGOING = "outgoing"
        val PARAM_CALL_NAME = "name"
        val PARAM_UPDATE_SIP = "updatesip"
        val PARAM_ANSWER_SIP = "answersip"

        /**
         * Used when the server returns no port and when the stored port text can't be parsed in
         * tryToReRegisterBecauseRefreshFailed.
         */
        val DEFAULT_SIP_PORT = 5060

        /**
         * Acts only when no service exists. Setting skipLoginOnStartCommand first means the
         * onStartCommand caused by this start won't call loginToIxrivikServer; onStartCommand
         * resets the flag, so it affects only that one start.
         */
        fun reInitSIP(context: Context, noForeground: Boolean) {
            if (instance == null) {
                Flags.skipLoginOnStartCommand = true
                startSipService(context, noForeground)
            }
        }

        /**
         * On Android O and later, unless noForeground is set, the service is started in the
         * foreground and Flags.showNotification becomes true; onStartCommand then calls
         * startForeground through showServiceNotifiCation, which Android requires soon after
         * startForegroundService. Otherwise the service starts normally and no notification is
         * shown. With a null context neither start call runs, but the flag still changes.
         */
        fun startSipService(xelContext: Context?, noForeground: Boolean) {
            FL.d("SIPManager", "startSIPService: $instance")
            val startSipIntent = Intent(xelContext, SIPManager::class.java)
            // The login extra is added only for the SIP call strategy; without it onStartCommand
            // never starts a login.
            if (capabilityPrefs.callStrategy == CallStrategy.SIP) {
                startSipIntent.putExtra(PARAM_LOGIN_IXRIVIK, true)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !noForeground) {
                Flags.showNotification = true
                xelContext?.startForegroundService(startSipIntent)
            } else {
                Flags.showNotification = false
                xelContext?.startService(startSipIntent)
            }
        }

        /**
         * Starts the service only when the user is authenticated and the strategy is SIP. Any
         * other case, including a null strategy, stops the running service, and does nothing when
         * none exists.
         */
        fun toggleSipService(
            context: Context?,
            prefs: IxrivikPreferences,
            callStrategy: CallStrategy?,
            noForeground: Boolean
        ) {
            if (prefs.isAuthenticated && callStrategy != null && callStrategy == CallStrategy.SIP) {
                startSipService(context, noForeground)
            } else {
                if (instance != null) {
                    instance?.stopSelf()
                }
            }
        }
    }

    /**
     * Koin resolves the injected collaborators on first access, so none of them is looked up until
     * a method uses it.
     */
    private val appEventPublisher: AppEventPublisher by inject()
    val prefs: IxrivikPreferences by inject()
    val me: Me by inject()
    val callScreenHandler: CallScreenHandler by inject()
    val runningCallJobService: RunningCallJobService by inject()
    val callManager: CallManager by inject()
    val ixrivikNotifications: IxrivikNotifications by inject()
    val ixrivikAnalytics: IxrivikAnalytics by inject()
    val addressableApiService: AddressableApiService by inject()
    val settingsApiService: SettingsApiService by inject()
    val avatarDataSource: AvatarDataSource by inject()
    val callAudioHandler: CallAudioHandler by inject()
    /**
     * The single SDK object: login creates its call manager, and resetSipSdkConfiguration and
     * onDestroy delete it again, so a new login always starts from a fresh call manager.
     */
    private val portSipSdk: PortSipSdk by inject()

    /**
     * Holds the Rx subscriptions for the credential fetch and the addressable lookups.
     */
    protected val compositeDisposable = CompositeDisposable()

    /**
     * New random id for each service object; login passes it to setInstanceId, and
     * onInviteIncoming compares it with the companion's instance to tell whether that reference is
     * this object.
     */
    private val instanceId = UUID.randomUUID().toString()

    private val agentName = "Ixrivik SIP"
    /**
     * Fixed foreground notification id; each startForeground call with it replaces the shown
     * notification, so switching between normal and failure text updates one entry.
     */
    private val SERVICE_NOTIFICATION = 31414
    private val channelID = "IxrivikSIPService"
    private val TAG = "SIPMANAGER"

    // TIMING LOGS
    private var now = System.currentTimeMillis()

    /**
     * Logs the message and moves the reference time to now, so each "+Nms" printed in login is the
     * time since the previous logTime call, not since login began. Example: a call logged at 1000
     * ms followed by a step that ends at 1040 ms prints +40ms.
     */
    private fun logTime(message: String) {
        Log.i(TAG, message)
        now = System.currentTimeMillis()
    }

    /**
     * Passed to initialize as the SDK's session limit; newOutgoingCall, makeCallOldLogic and
     * onInviteIncoming refuse a new call once the list already holds this many sessions, and
     * incoming ones are rejected with 486 (Busy Here).
     */
    private val MAX_SESSIONS = 10

    /**
     * Failed and remotely closed sessions stay in the list for 20 s so call screens can still show
     * them, then they are deleted; handleDisconnectedCallSCreenTimeout removes its session after
     * 1.5 s.
     */
    private val failedCallScreenTimeout = 20000L
    private val disconnectedCallScreenTimeout = 1500L

    // SIP KeepAlive Field
    var isKeepAlive = true

    /**
     * Main-looper handlers: handlerNotification and refreshNotReceivingResponseHandler are only
     * cleared here, in onRegisterResponseReceived; handlerIsRegistering clears isRegistering 8 s
     * after registerServer; handlerTimeout fires the 15 s registration timeout that either
     * register callback cancels.
     */
    var handlerNotification: Handler = Handler(Looper.getMainLooper())
    var handlerIsRegistering: Handler = Handler(Looper.getMainLooper())
    var handlerTimeout: Handler = Handler(Looper.getMainLooper())

    /**
     * Emptied of all callbacks whenever a register response arrives.
     */
    var refreshNotReceivingResponseHandler: Handler = Handler()

    /**
     * Queue of callIds waiting to be referred into the conference call; createIxrivikConference
     * fills it, and iterateThroughCallsToAddToConference takes one id from the front per call.
     */
    var callsToAddToConference = ArrayList<String?>()

    // STATE
    private var activeCallIndex: Int = -1
    /**
     * Written by registerServer (LOGIN) and refreshSIPRegistration (REFRESH); read only by
     * logEventWithTimePassed.
     */
    var registrationType = SIPREGISTRATION.LOGIN

    /**
     * The shared session list. Incoming calls are inserted at index 0 and outgoing ones appended,
     * so positions shift; activeCallIndex is an index into this list and updateActiveCallIndex
     * revalidates it before use.
     */
    val sessions = ArrayList<SIPSession>()

    /**
     * Every success or failure path calls it once and then sets it to null, so a handler passed to
     * login fires at most one time.
     */
    var oneTimeLoginHandler: SIPLoginHandler? = null

    /**
     * Stops refreshSIPRegistration from starting a refresh while a registration is pending;
     * cleared by either register callback or by the 8 s timer registerServer posts.
     */
    var isRegistering = false
    /**
     * When set, the next onInviteAnswered clears it and starts a conference that the answered
     * session joins.
     */
    var conferenceSomeoneElse = false

    /**
     * Time in ms of the latest onRegisterSuccess.
     */
    private var lastSuccessfulSIPRegistration: Long = 0L

    /**
     * Passed as the DTMF method to sendDtmf for every tone.
     */
    private var playDTMFMethod = 0

    /**
     * Start time in ms of the current registration attempt; while null, logEventWithTimePassed
     * logs no duration.
     */
    var registrationTimePassed: Long? = null

    /**
     * Returns the remote handle of the first session marked as conference host, or null when there
     * is none; iterateThroughCallsToAddToConference reads null as "no conference to refer calls
     * into".
     */
    val ixrivikConferenceCallHandler: String? get() {
        for (session in sessions) {
            if (session.isIxrivikConferenceHost) {
                return session.remoteHandle
            }
        }

        return null
    }

    /**
     * Returns a new list so a caller can loop over it even if sessions changes meanwhile; the
     * SIPSession objects are the same ones.
     */
    val sessionsToTransferConference: ArrayList<SIPSession> get() {
        val currentSessions: ArrayList<SIPSession> = ArrayList(sessions)

        return currentSessions
    }

    /**
     * Keeps sessions that are not ringing and are either connected or in error, in list order.
     */
    val sessionsNewArrayShouldShowList: ArrayList<SIPSession> get() {
        val newArrayShouldShow: ArrayList<SIPSession> =
            ArrayList(sessions.filter { sipSession -> !sipSession.isRinging && (sipSession.isConnected || sipSession.hasError) })

        return newArrayShouldShow
    }

    val sessionCount: Int get() {
        return sessions.size
    }

    val sessionCountActive: Int get() {
        val count = sessions.count { sipSession -> sipSession.isConnected }

        return count
    }

    /**
     * Counts connected or errored sessions, the same test as sessionsNewArrayShouldShowList minus
     * the ringing exclusion.
     */
    val sessionCountShouldShowList: Int get() {
        val count = sessions.count { sipSession -> sipSession.isConnected || sipSession.hasError }

        return count
    }

    /**
     * Counts sessions connected or ringing; inActiveCall and removeNotificationsFromStatusBar use
     * it to decide whether any SIP call is still going.
     */
    val numberOfActiveOrConnectingCalls: Int get() {
        val count = sessions.count { sipSession -> sipSession.isConnected || sipSession.isRinging }

        return count
    }

    /**
     * Builds a new list each time, so changing the result never touches sessions.
     */
    val activeOrConnectingCalls: List<SIPSession> get() {
        val newList = ArrayList<SIPSession>()
        newList.addAll(sessions.filter { sipSession -> sipSession.isConnected || sipSession.isRinging })

        return newList
    }

    /**
     * Keeps only the sessions whose hasError is false and refills the same list object, so
     * everything holding the list sees the change. onInviteIncoming runs it before adding a call;
     * stored indexes such as activeCallIndex may point elsewhere afterwards.
     */
    fun clearFailedSessions() {
        val failedCalls = sessions.filter { sipSession -> !sipSession.hasError }

        sessions.clear()
        sessions.addAll(failedCalls)
    }

    /**
     * Stored without checks; sendDTMF calls updateActiveCallIndex first, which replaces an index
     * that is out of range or not ACTIVE.
     */
    fun setActiveCallIndex(activeCallIndex: Int) {
        this.activeCallIndex = activeCallIndex
    }

    /**
     * True when any session is marked conference host, the same test ixrivikConferenceCallHandler
     * uses.
     */
    fun inIxrivikConferenceCall(): Boolean {
        for (session in sessions) {
            if (session.isIxrivikConferenceHost) {
                return true
            }
        }

        return false
    }

    /**
     * Publishes instance before anything else so companion helpers find this service. On Android O
     * and later the channel must exist before a notification can be posted with channelID. The
     * service then subscribes to call notifications and announces SIPStarted.
     */
    override fun onCreate() {
        super.onCreate()

        instance = this

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val chan = NotificationChannel(
                channelID,
                "Ixrivik",
                NotificationManager.IMPORTANCE_DEFAULT
            )

            chan.enableLights(true)

            val manager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(chan)
        }

        App.subscribeToCallsNotifications(this)

        appEventPublisher.submitEvent(AppEvent.SIPStarted(CallStrategy.SIP))
    }

    /**
     * Does nothing unless startSipService set Flags.showNotification. failed only swaps the text
     * to "Failed To Register SIP"; the title stays. Reposting with the same id replaces the
     * notification. Called with false from onStartCommand and onRegisterSuccess and with true from
     * doNotRetryRegistration.
     */
    private fun showServiceNotifiCation(failed: Boolean) {
        if (Flags.showNotification) {
            FL.d(
                TAG,
                "Call Activity Show SIP service notification FAILED: $failed"
            )

            val notificationIntent = Intent(this, MainActivity::class.java)
            notificationIntent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent
            // that opens MainActivity.
            val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Registers the channel again before building; registering an id that exists does
                // not create a second channel.
                createChannel(notificationManager)

                Notification.Builder(this, channelID)
            } else {
                Notification.Builder(this)
            }

            var notificationText =
                getString(com.ixrivik.android.R.string.sip_service_notification_subtitle)
            if (failed) {
                notificationText = "Failed To Register SIP"
            }

            builder.setSmallIcon(com.ixrivik.android.R.drawable.app_logo_ixrivik_invisible_background)
                .setContentTitle(getString(com.ixrivik.android.R.string.sip_service_notification))
                .setContentText(notificationText)
                .setContentIntent(pendingIntent).setOnlyAlertOnce(true)

            startForeground(SERVICE_NOTIFICATION, builder.build())
        }
    }

    /**
     * Registers channelID under its own name at low importance with lights and vibration off.
     */
    @TargetApi(26)
    private fun createChannel(notificationManager: NotificationManager) {
        val notificationChannelID = channelID
        val channelName = channelID
        val importance = NotificationManager.IMPORTANCE_LOW

        val notificationChannel =
            NotificationChannel(notificationChannelID, channelName, importance)

        notificationChannel.setDescription("Service Running")
        notificationChannel.enableLights(false)
        notificationChannel.enableVibration(false)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * Starts a login only when the intent carries PARAM_LOGIN_IXRIVIK, SIP is not registered, no
     * login is running and reInitSIP did not ask to skip. START_STICKY lets the system restart the
     * service with a null intent, which skips the login but still posts the notification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if (intent != null) {
            if (intent.getBooleanExtra(PARAM_LOGIN_IXRIVIK, false) && !prefs.isSipRegistered) {
                if (!Flags.isLoginInProgress.get()) {
                    if (!Flags.skipLoginOnStartCommand) {
                        FL.d(
                            "Call",
                            "SIP is NOT registered. onStartCommand !!!!!!!!!!!!!! => IMPORTANT"
                        )
                        loginToIxrivikServer(null)
                    }
                }
            }
        }
        // Reset after every start so the skip requested by reInitSIP applies to one start only.
        Flags.skipLoginOnStartCommand = false

        // Called on every start, because a service started with startForegroundService must call
        // startForeground.
        showServiceNotifiCation(false)
        return START_STICKY
    }

    /**
     * Clears instance only if it still refers to this object, so a newer service is not forgotten.
     * The timeout callbacks are removed so doNotRetryRegistration can't run on a destroyed
     * service, and registration state, sessions and the SIP user name are cleared for readers of
     * prefs.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (instance === this) {
            instance = null
        }

        portSipSdk.destroyConference()

        handlerTimeout.removeCallbacksAndMessages(null)
        prefs.isSipRegistered = false
        sessions.clear()
        prefs.SIPuserName = null

        ixrivikNotifications.cancelNotificationsFromIncomingCallActivity()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.deleteNotificationChannel(channelID)
        }

        App.unSubscribeFromCallsNotifications(this)

        val deleteCallManagerStartTime = System.currentTimeMillis()

        // DeleteCallManager is wrapped because it may run when login never created a call manager;
        // the exception is only logged.
        try {
            portSipSdk.DeleteCallManager()
        } catch (e: Exception) {
            FL.e(
                TAG,
                "login()::Failed while trying to delete the call manager. Was not registered? Error: " + e.message
            )
        }

        // Measured from deleteCallManagerStartTime, not from now, so the figure covers only the
        // delete call.
        logTime("DeleteCallManager():: +" + (System.currentTimeMillis() - deleteCallManagerStartTime) + "ms")
    }

    /**
     * Configures the SDK in a required order: create the call manager and set this class as
     * listener, initialize, set the licence and user, then apply SRTP, codecs, keep-alive and
     * instance id, and register last. A failure at initialize, a -60086 licence result or a
     * setUser failure goes through resetSipSdkConfiguration and returns. Returning normally only
     * means registration was requested; the result comes later in onRegisterSuccess or
     * onRegisterFailure.
     */
    fun login(
        userName: String,
        password: String,
        serverHost: String?,
        serverPort: Int,
        transportType: Int,
        displayName: String,
        authName: String,
        userDomain: String,
        srtpPolicy: Int,
        loginHandler: SIPLoginHandler?
    ) {

        val date = Date()

        logTime("Start:: " + DateFormatter.format(date, "HH:mm:ss"))

        // Allows one automatic retry: onRegisterFailure calls registerServer again while this is
        // true and then sets it to false.
        Flags.retryRegistrationOnFailure = true
        Flags.isLoginInProgress.set(true)

        // Cleared for the duration of the login; createIxrivikConference refuses to run while it
        // is null, and it is set again near the end of this method.
        prefs.SIPuserName = null

        broadcastAuthUpdate()

        // Stored so the asynchronous register callbacks can report to the caller.
        oneTimeLoginHandler = loginHandler

        logTime("Warmup:: +" + (System.currentTimeMillis() - now) + "ms")

        portSipSdk.CreateCallManager(this)

        portSipSdk.setOnPortSIPEvent(this)
        logTime("CreateCallManager():: +" + (System.currentTimeMillis() - now) + "ms")

        // Random local port from 5060 up to 65059; for example nextInt returning 1234 gives 6294.
        // "::" and -1 go to initialize as shown.
        val sipPort = 5060 + Random().nextInt(60000)
        // getExternalFilesDir can return null, in which case null paths are passed to initialize.
        val sdkconfigDir = this.getExternalFilesDir(null)
        val logName = ""
        var result = portSipSdk.initialize(
            transportType,
            "::", sipPort, -1,
            sdkconfigDir?.absolutePath, MAX_SESSIONS, agentName, 0, 0,
            sdkconfigDir?.absolutePath, logName, false, null
        )

        if (result != 0) {
            val errorMessage = "Failed to initialize SDK, code = $result"
            FL.d(TAG, "login()::$errorMessage")

            resetSipSdkConfiguration(errorMessage)

            return
        }

        logTime("initialize():: +" + (System.currentTimeMillis() - now) + "ms")

        result = portSipSdk.setLicenseKey(licenceKey)

        if (result != 0) {
            FL.d(TAG, "login()::Failed to set licence, code = $result")
        }

        if (result == -60086) {
            resetSipSdkConfiguration("Failed to set licence, code = $result")

            return
        }


        logTime("setLicenseKey():: +" + (System.currentTimeMillis() - now) + "ms")


        // Empty strings and zeros fill the last four setUser arguments.
        result = portSipSdk.setUser(
            userName, displayName, authName, password, userDomain,
            serverHost, serverPort, "", 0, "", 0
        )

        if (result != 0) {
            val errorMessage = "Failed to set user, code = $result"

            FL.d(TAG, "login()::$errorMessage")

            resetSipSdkConfiguration(errorMessage)

            return
        }

        logTime("setUser():: +" + (System.currentTimeMillis() - now) + "ms")


        portSipSdk.setSrtpPolicy(srtpPolicy)
        logTime("setSrtpPolicy():: +" + (System.currentTimeMillis() - now) + "ms")

        // Codec and feature toggles come from the same default SharedPreferences file that
        // loginToIxrivikServer writes the credentials to.
        val sharePres = PreferenceManager.getDefaultSharedPreferences(this)
        configPreferences(this, sharePres)
        portSipSdk.enable3GppTags(false)

        initialiseKeepAlive()

        logTime("initialiseKeepAlive():: +" + (System.currentTimeMillis() - now) + "ms")

        portSipSdk.setInstanceId(instanceId)

        // The password is passed through LogUtils.asHidden before it reaches the log.
        FL.d(
            TAG,
            "*** DATA is: \nusername = " + userName + ", \npwd = " + LogUtils.asHidden(
                password
            ) +
                    ", \nserver host = " + serverHost + ", \nserver port = " + serverPort +
                    ", \ntransport type = " + transportType +
                    ", \ndisplay name = " + displayName +
                    ", \nauth name = " + authName +
                    ", \nuser domain = " + userDomain +
                    ", \nsrtp policy = " + srtpPolicy +
                    ", \nhandler = " + loginHandler +
                    ", \nlocal port = " + sipPort +
                    ", \nstun server = " + "" +
                    ", \nstun port = " + 0
        )

        logTime("setInstanceId():: +" + (System.currentTimeMillis() - now) + "ms")


        // A false return has already reported the failure through resetSipSdkConfiguration.
        registerServer()

        logTime("registerServer():: +" + (System.currentTimeMillis() - now) + "ms")

        prefs.SIPuserName = userName

        try {
            // Exceptions from this call are caught and only logged.
            portSipSdk.enableAudioManager(false)
        } catch (e: Exception) {
            FL.e(TAG, "SIP Error trying to disable audioManager " + e.message)
        }
    }

    /**
     * Clears the codec lists first so repeated logins don't add codecs twice. With no saved
     * preference, PCMA, PCMU and G.729 are on and the others off; no video codec is added. AEC,
     * AGC, CNG and VAD default to on and ANS to off. Call forwarding is switched on only when
     * enabled with a non-empty target. The method ends by applying the rport setting.
     */
    private fun configPreferences(context: Context, sharePres: SharedPreferences) {
        // add audio codecs
        portSipSdk.clearAudioCodec()
        if (sharePres.getBoolean(context.getString(R.string.MEDIA_G722), false)) portSipSdk.addAudioCodec(
            PortSipEnumDefine.ENUM_AUDIOCODEC_G722
        )
        if (sharePres.getBoolean(
                context.getString(R.string.MEDIA_PCMA),
                true
            )
        ) portSipSdk.addAudioCodec(PortSipEnumDefine.ENUM_AUDIOCODEC_PCMA)
        if (sharePres.getBoolean(
                context.getString(R.string.MEDIA_PCMU),
                true
            )
        ) portSipSdk.addAudioCodec(PortSipEnumDefine.ENUM_AUDIOCODEC_PCMU)
        if (sharePres.getBoolean(
                context.getString(R.string.MEDIA_G729),
                true
            )
        ) portSipSdk.addAudioCodec(PortSipEnumDefine.ENUM_AUDIOCODEC_G729)
        if (sharePres.getBoolean(context.getString(R.string.MEDIA_GSM), false)) portSipSdk.addAudioCodec(
            PortSipEnumDefine.ENUM_AUDIOCODEC_GSM
        )
        if (sharePres.getBoolean(
                context.getString(R.string.MEDIA_ILBC),
                false
            )
        ) portSipSdk.addAudioCodec(PortSipEnumDefine.ENUM_AUDIOCODEC_ILBC)
        if (sharePres.getBoolean(
                context.getString(R.string.MEDIA_AMR),
                false
            )
        ) portSipSdk.addAudioCodec(PortSipEnumDefine.ENUM_AUDIOCODEC_AMR)
        if (sharePres.getBoolean(
                context.getString(R.string.MEDIA_AMRWB),
                false
            )
        ) portSipSdk.addAudioCodec(PortSipEnumDefine.ENUM_AUDIOCODEC_AMRWB)
        if (sharePres.getBoolean(
                context.getString(R.string.MEDIA_SPEEX),
                false
            )
        ) portSipSdk.addAudioCodec(PortSipEnumDefine.ENUM_AUDIOCODEC_SPEEX)
        if (sharePres.getBoolean(
                context.getString(R.string.MEDIA_SPEEXWB),
                false
            )
        ) portSipSdk.addAudioCodec(PortSipEnumDefine.ENUM_AUDIOCODEC_SPEEXWB)
        if (sharePres.getBoolean(
                context.getString(R.string.MEDIA_ISACWB),
                false
            )
        ) portSipSdk.addAudioCodec(PortSipEnumDefine.ENUM_AUDIOCODEC_ISACWB)
        if (sharePres.getBoolean(
                context.getString(R.string.MEDIA_ISACSWB),
                false
            )
        ) portSipSdk.addAudioCodec(PortSipEnumDefine.ENUM_AUDIOCODEC_ISACSWB)
        if (sharePres.getBoolean(
                context.getString(R.string.MEDIA_OPUS),
                false
            )
        ) portSipSdk.addAudioCodec(PortSipEnumDefine.ENUM_AUDIOCODEC_OPUS)

        // no video codecs
        portSipSdk.clearVideoCodec()

        // Set audio features
        portSipSdk.enableAEC(
            sharePres.getBoolean(
                context.getString(R.string.MEDIA_AEC),
                true
            )
        )
        portSipSdk.enableAGC(
            sharePres.getBoolean(
                context.getString(R.string.MEDIA_AGC),
                true
            )
        )
        portSipSdk.enableCNG(
            sharePres.getBoolean(
                context.getString(R.string.MEDIA_CNG),
                true
            )
        )
        portSipSdk.enableVAD(
            sharePres.getBoolean(
                context.getString(R.string.MEDIA_VAD),
                true
            )
        )
        portSipSdk.enableANS(
            sharePres.getBoolean(
                context.getString(R.string.MEDIA_ANS),
                false
            )
        )

        //set Call Forward, when busy and no answer, and forward to desination number.
        val open_callforward: Boolean = sharePres.getBoolean(
            context.getString(R.string.str_fwopenkey),
            false
        )
        // Passed as the first argument to enableCallForward, alongside the target number.
        val callforward_busy: Boolean = sharePres.getBoolean(
            context.getString(R.string.str_fwbusykey),
            false
        )
        val forward_to: String? = sharePres.getString(
            context.getString(R.string.str_fwtokey),
            null
        )
        // Forwarding is enabled only when the switch is on and a target is stored;
        // TextUtils.isEmpty treats null and "" alike.
        if (open_callforward && !TextUtils.isEmpty(forward_to)) {
            portSipSdk.enableCallForward(callforward_busy, forward_to)
        }

        // enable 100rel
        portSipSdk.enableReliableProvisional(
            sharePres.getBoolean(
                context.getString(R.string.str_pracktitle),
                false
            )
        )

        refreshRPort()
    }

    /**
     * Public so the rport setting can be applied again after prefs.enableRPort changes; the SDK
     * result is only logged.
     */
    fun refreshRPort() {
        val refreshRport = portSipSdk.enableRport(prefs.enableRPort)
        Log.d(TAG, "Refresh RPort: " + refreshRport)
    }

    /**
     * Deletes the call manager so the next login's CreateCallManager starts fresh, and clears the
     * in-progress flag before calling the handler, so a handler may retry right away:
     * tryToReRegisterBecauseRefreshFailed's failure handler calls loginToIxrivikServer, which
     * would refuse while the flag is still set. prefs.isSipRegistered is left unchanged.
     */
    private fun resetSipSdkConfiguration(errorMessage: String) {
        portSipSdk.DeleteCallManager()

        sessions.clear()

        Flags.isLoginInProgress.set(false)

        oneTimeLoginHandler?.onLoginFailure(errorMessage)
        oneTimeLoginHandler = null

        broadcastAuthUpdate()
    }


    /**
     * Sets the SIP keep-alive time to 50 and enables RTP keep-alive with 126 and 60000 as given;
     * failures are logged and the login continues.
     */
    private fun initialiseKeepAlive() {
        // SIP KEEP ALIVE
        var res = portSipSdk.setKeepAliveTime(50)

        if (res != 0) {
            FL.e(TAG, "initialiseKeepAlive()::Failed to set SIP keep alive time, code = $res")
        }

        // RTP KEEP ALIVE
        res = portSipSdk.setRtpKeepAlive(true, 126, 60000)
        if (res != 0) {
            FL.e(TAG, "initialiseKeepAlive()::Failed to set SIP RTP keep alive time: $res")
        }
    }

    /**
     * On an SDK error it unregisters, resets and returns false. On success it records the start
     * time, marks the type LOGIN and sets isRegistering, then posts two timers: after 8 s
     * isRegistering is cleared, and after 15 s doNotRetryRegistration runs with status 404 unless
     * a register callback has removed it. Because 404 is neither 408 nor 503, that timeout shows
     * the failure notification. Each call posts new timers.
     */
    private fun registerServer(): Boolean {
        FL.d("registerServer()::")

        val registerResult = portSipSdk.registerServer(Flags.REGISTER_SERVER_SECONDS_TIMEOUT, 5)

        if (registerResult != 0) {
            portSipSdk.unRegisterServer()

            resetSipSdkConfiguration("registerServer()::Failed to register server, code = $registerResult")

            return false
        } else {
            registrationTimePassed = System.currentTimeMillis()
            registrationType = SIPREGISTRATION.LOGIN
            isRegistering = true

        }


        handlerTimeout.postDelayed({
            doNotRetryRegistration(
                getString(R.string.error_dialog_title_time_out),
                404
            )
        }, 15_000)

        handlerIsRegistering.postDelayed({
            isRegistering = false
        }, 8_000)

        return true
    }

    /**
     * Does nothing and returns true while a registration is pending. Otherwise it asks the SDK to
     * refresh, re-arms the single retry in onRegisterFailure and records the start time as a
     * REFRESH. No 8 s timer is posted here, so isRegistering is cleared only by a register
     * callback.
     */
    fun refreshSIPRegistration(): Boolean {
        var success = true

        if (!isRegistering) {
            FL.d(TAG, "refreshSIPRegistration()::SIP SDK object is $portSipSdk")

            val result = portSipSdk.refreshRegistration(Flags.REGISTER_SERVER_SECONDS_TIMEOUT)

            FL.d(TAG, "refreshSIPRegistration()::Refreshed registration, code = $result")

            Flags.retryRegistrationOnFailure = true

            isRegistering = true
            registrationTimePassed = System.currentTimeMillis()
            registrationType = SIPREGISTRATION.REFRESH

            success = (result == 0)
        }

        return success
    }

    /**
     * Refuses a second login while one runs, reporting "Login in progress" and rebroadcasting the
     * current status. Otherwise it marks the login in progress and fetches credentials on the main
     * thread. Missing user name or password, or no host after falling back to webHost, fail the
     * login; a fetch error fails it too. Each failure clears the in-progress flag and
     * isSipRegistered before the handler runs.
     */
    fun loginToIxrivikServer(loginHandler: SIPLoginHandler?) {
        // try to log to server if not already in progress.
        if (Flags.isLoginInProgress.get()) {
            Log.e(TAG, "loginToIxrivikServer()::Already in progress")

            loginHandler?.onLoginFailure("Login in progress")

            broadcastAuthUpdate()
        } else {
            Flags.isLoginInProgress.set(true)

            // The user name is cleared before the status broadcast so listeners see a login in
            // progress with no registered user.
            prefs.SIPuserName = null

            broadcastAuthUpdate()

            ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_LOGIN)

            compositeDisposable.add(
                settingsApiService.getSIPInfo()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { sipInfo: SIPInfo? ->
                            if (sipInfo?.userName == null || sipInfo.password == null) {
                                FL.d(
                                    TAG,
                                    "loginToIxrivikServer()::onLoginSuccess()::Wrong or no SIP creditentials received from server"
                                )

                                Flags.isLoginInProgress.set(false)

                                prefs.isSipRegistered = false

                                loginHandler?.onLoginFailure("Wrong or no SIP creditentials received from server")

                                broadcastAuthUpdate()
                            } else {
                                FL.d(
                                    TAG,
                                    "loginToIxrivikServer()::onLoginSuccess()::" + sipInfo.userName + " / " + sipInfo.hostname + ":" + sipInfo.getportNumber(
                                        0
                                    )
                                )
                                var hostName = sipInfo.hostname

                                if (hostName != null) {
                                    // trim with it <= ' ' drops every character up to space, so a
                                    // host such as "  \t" counts as empty and webHost is used.
                                    if (hostName.trim { it <= ' ' }.isEmpty()) {
                                        hostName = prefs.ixrivikConnectParameters.webHost
                                    }
                                } else {
                                    hostName = prefs.ixrivikConnectParameters.webHost
                                }

                                if (hostName.isNullOrEmpty()) {
                                    Flags.isLoginInProgress.set(false)

                                    prefs.isSipRegistered = false

                                    loginHandler?.onLoginFailure("No SIP host name povided")

                                    FL.d(
                                        TAG,
                                        "loginToIxrivikServer()::onLoginSuccess()::No SIP host name provided"
                                    )

                                    broadcastAuthUpdate()
                                } else {
                                    // DEFAULT_SIP_PORT is passed as the fallback argument of
                                    // getportNumber.
                                    val port = sipInfo.getportNumber(DEFAULT_SIP_PORT)

                                    val userName = sipInfo.userName
                                    val password = sipInfo.password

                                    // store sip creditenatil for elsewhere in the app to use
                                    val ixrivikPrefs: SharedPreferences =
                                        PreferenceManager.getDefaultSharedPreferences(this@SIPManager)

                                    // apply writes in the background; the port is stored as text,
                                    // which tryToReRegisterBecauseRefreshFailed parses back to a
                                    // number.
                                    ixrivikPrefs.edit()
                                        .putString(getString(R.string.keySIPUser), userName)
                                        .putString(getString(R.string.keySIPPassword), password)
                                        .putString(getString(R.string.keySIPHost), hostName)
                                        .putString(
                                            getString(R.string.keySIPPort),
                                            port.toString()
                                        )
                                        .apply()

                                    login(
                                        userName,
                                        password,
                                        hostName,
                                        port,
                                        DEFAULT_TRANSPORT_TYPE,  // use UDP
                                        "",  // display name
                                        "",     // auth name
                                        "",     // domain name
                                        DEFAULT_SRTP_POLICY,  // no srtp
                                        loginHandler
                                    )
                                }
                            }
                        },
                        { e: Throwable ->
                            Flags.isLoginInProgress.set(false)

                            // Clears the registered flag on a fetch error just as on the other
                            // failure paths, so the broadcast status shows neither registered nor
                            // in progress.
                            prefs.isSipRegistered = false

                            val errorMessage =
                                "Failed to fetch SIP creditentials: " + e.asRetrofitException()

                            FL.d(TAG, "loginToIxrivikServer()::onError()::" + errorMessage)

                            loginHandler?.onLoginFailure(errorMessage)

                            broadcastAuthUpdate()
                        }
                    )
            )
        }
    }

    /**
     * Returns true only when the SDK accepts the unregister; removeUser then runs one second
     * later, and login, registration and user name state are cleared. On an SDK error only the
     * status is rebroadcast, and prefs still mark SIP as registered.
     */
    fun logoff(): Boolean {
        var success = false
        FL.d(TAG, "logoff()::")
        val result = portSipSdk.unRegisterServer()

        if (result == 0) {
            success = true
            ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_LOGOFF)

            Handler().postDelayed({ portSipSdk.removeUser() }, 1000)
            Flags.isLoginInProgress.set(false)

            prefs.isSipRegistered = false
            prefs.SIPuserName = null

            broadcastAuthUpdate()
        } else {
            Log.e(TAG, "logoff()::Failed: $result")

            broadcastAuthUpdate()
        }

        return success
    }

    /**
     * Re-logs in with the credentials loginToIxrivikServer stored, using the companion's instance
     * rather than this object, and does nothing when no service exists. An unparsable stored port
     * leaves 5060, e.g. "abc" gives 5060. With all three values present login runs directly, and a
     * failure falls back to loginToIxrivikServer with the caller's handler; with any value missing
     * it goes straight to loginToIxrivikServer. login itself does not check isLoginInProgress.
     */
    fun tryToReRegisterBecauseRefreshFailed(
        context: Context,
        sipLoginHandler: SIPLoginHandler
    ) {


        FL.d(TAG, "handleIncomingCall Login to Ixrivik Server Refresh failed!!!!!!!!!!!!!")

        val prefs: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)

        var sipUserName = prefs.getString(context.getString(R.string.keySIPUser), null)
        var sipPassword = prefs.getString(context.getString(R.string.keySIPPassword), null)
        var sipServer = prefs.getString(context.getString(R.string.keySIPHost), null)
        var sipPort = DEFAULT_SIP_PORT

        var protocol = DEFAULT_TRANSPORT_TYPE
        var key = DEFAULT_SRTP_POLICY

        try {
            sipPort = Integer.parseInt(
                prefs.getString(
                    context.getString(R.string.keySIPPort),
                    DEFAULT_SIP_PORT.toString()
                ) ?: DEFAULT_SIP_PORT.toString()
            )

        } catch (e: Exception) {

        }

        val sipManager = instance

        if (sipManager != null) {
            if (!sipUserName.isNullOrEmpty() && !sipPassword.isNullOrEmpty() && !sipServer.isNullOrEmpty()) {
                sipManager.login(
                    sipUserName,
                    sipPassword,
                    sipServer,
                    sipPort,
                    protocol,
                    "",
                    "",
                    "",
                    key,
                    object : SIPLoginHandler {
                        override fun onLoginSuccess(message: String) {
                            FL.d(
                                TAG,
                                "handleIncomingCall Login TRIED and SUCCESS: $message"
                            )
                            sipLoginHandler.onLoginSuccess(message)
                        }

                        override fun onLoginFailure(errorMessage: String) {
                            FL.d(
                                TAG,
                                "handleIncomingCall Login TRIED and FAILED: $errorMessage"
                            )

                            sipManager.loginToIxrivikServer(
                                sipLoginHandler
                            )
                        }
                    })
            } else {
                sipManager.loginToIxrivikServer(
                    sipLoginHandler
                )
            }
        }
    }

    /**
     * Linear search returning the first session whose callId equals the argument, or null.
     */
    fun getSessionByCallId(callId: String?): SIPSession? {
        for (i in sessions.indices) {
            val session = sessions[i]

            if (session.callId == callId) {
                return session
            }
        }

        return null
    }

    /**
     * Starts from a copy of the active or connecting calls and drops those whose callId equals
     * callId.toString(). With a null argument that text is "null", so only a session with exactly
     * that id would be dropped.
     */
    fun getSessionsFilterOutCallID(callId: String?): ArrayList<SIPSession> {
        val currentSessions = ArrayList(activeOrConnectingCalls)

        val iterator: MutableIterator<SIPSession> = currentSessions.iterator()
        while (iterator.hasNext()) {
            val currentSession = iterator.next()
            val sessionID = currentSession.callId
            if (sessionID == callId.toString()) {
                iterator.remove()
            }
        }

        return currentSessions
    }

    /**
     * sessionId is the number the SDK returned for the call, which every SDK callback uses to name
     * the session.
     */
    private fun getSessionBySessionId(sessionId: Long): SIPSession? {
        for (i in sessions.indices) {
            val session = sessions[i]

            if (session.sessionId == sessionId) {
                return session
            }
        }

        return null
    }

    /**
     * Does nothing when the session is already gone, so a delayed delete for a session removed
     * earlier has no effect.
     */
    fun deleteSession(sessionId: Long) {
        val session = getSessionBySessionId(sessionId)

        if (session != null) {
            sessions.remove(session)
        }
    }

    /**
     * Returns null for any index at or beyond the list size.
     */
    fun getSession(index: Int): SIPSession? {
        if (index < sessions.size) {
            return sessions[index]
        }

        return null
    }

    fun inActiveCall(): Boolean {
        return numberOfActiveOrConnectingCalls > 0
    }

    private fun broadcastIncomingCall(callId: String?) {
        SIPBroadcastReceiver.sendIncomingCallBroadcast(this, callId)
    }

    fun broadcastCallUpdated(callId: String?) {
        SIPBroadcastReceiver.sendCallUpdatedBroadcast(this, callId)
    }

    private fun broadcastError(callId: String?, error: String) {
        SIPBroadcastReceiver.sendSIPError(this, callId, error)
    }

    /**
     * The status is built from prefs.isSipRegistered and Flags.isLoginInProgress, so callers
     * update both before calling it.
     */
    private fun broadcastAuthUpdate() {
        appEventPublisher.submitEvent(
            AppEvent.SipLoginEvent(
                SipLoginStatus.Companion.from(
                    prefs.isSipRegistered,
                    Flags.isLoginInProgress.get()
                )
            )
        )
    }

    private fun broadcastOutgoingCall(sessionId: String?) {
        SIPBroadcastReceiver.sendOutgoingCallBroadcast(this, sessionId)
    }

    /**
     * Moves the session to its answered state only when the SDK accepted the answer; otherwise it
     * fails the session and shows a toast. Both paths look the session up again by callId.
     */
    fun answerCallFromSIPHandler(sessionId: String?) {
        val success = answerCall(sessionId, false)
        FL.d(TAG, "SIPManager onAnswer answerCallFromSIPHandler2")
        if (success) {
            ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALL_ANSWER)
            getSessionByCallId(sessionId)?.stateMachine?.transition(Event.AnswerCall)
        } else {
            val session = getSessionByCallId(sessionId)

            session?.stateMachine?.transition(Event.CallFailed);

            Toast.makeText(
                this,
                "Failed to answer the call",
                Toast.LENGTH_LONG
            ).show()

            FL.e(TAG, "Failed to answer call: $sessionId")
        }
    }

    /**
     * session.processSIPMessage reports whether the message changed the session, which triggers
     * one broadcast; the addressable lookup may trigger a second one later. callId is read before
     * the asynchronous lookup so its callback uses the id the session had when the message
     * arrived.
     */
    private fun processSIPMessage(sipMessage: String, session: SIPSession?) {
        if (session != null) {
            if (session.processSIPMessage(sipMessage)) {
                broadcastCallUpdated(session.callId)
            }

            val callId = session.callId

            updateSessionWithAddressable(session, object : AddressableSIPUpdater {
                override fun onFinished(changed: Boolean) {
                    if (changed) {
                        broadcastCallUpdated(callId)
                    }
                }
            })
        }
    }

    /**
     * A blank or null remote handle calls onFinished(false) at once. Otherwise the handle is
     * searched through the addressable API, and on the main thread the result goes to
     * AddressableUpdateResultConsumer and an error to AddressableUpdateErrorConsumer, both given
     * updateHandler.
     */
    private fun updateSessionWithAddressable(
        session: SIPSession,
        updateHandler: AddressableSIPUpdater?
    ) {
        FL.d(TAG, "updateSessionWithAddressable")

        val remoteHandle = session.remoteHandle

        if (remoteHandle == null || remoteHandle.trim { it <= ' ' }.isEmpty()) {
            updateHandler?.onFinished(false)
        } else {
            compositeDisposable.add(
                addressableApiService.getAddressableSearchReferences(
                    remoteHandle,
                    null
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(AddressableUpdateResultConsumer(session, updateHandler), AddressableUpdateErrorConsumer(updateHandler))
            )
        }
    }

    /**
     * Only formats the code, e.g. 486 gives "Error code: 486".
     */
    fun getLocalizedErrorMessage(errorCode: Int): String {
        return "Error code: $errorCode"
    }


    /**
     * Dials through the SDK without registering the call with IxrivikConnectionService. A result
     * above zero is the new session id; the X-Ixrivik-Id header is always added with callId.
     * Returns false when the list is full or the SDK call fails.
     */
    fun makeCallOldLogic(callId: String, number: String, name: String): Boolean {
        if (sessions.size < MAX_SESSIONS) {

            val result = portSipSdk.call(number, false, false)

            FL.i(TAG, "CBTEST initiateVoIPCall makeCallOldLogic result $result")

            if (result > 0) {
                val newSession =
                    SIPSession(callId, number, name, result, false)

                addSIPheader(
                    newSession.sessionId,
                    callId
                )

                sessions.add(newSession)

                broadcastOutgoingCall(newSession.callId)

                return true
            }
        }

        return false
    }

    /**
     * Plain outgoing call: no SDP sent, no X-Ixrivik-Id header and not a conference host.
     */
    fun makeCall(callId: String, number: String, name: String): NewCallResult {
        return newOutgoingCall(number, false, callId, name, null, false)
    }

    /**
     * Registers the call with IxrivikConnectionService first and dials the SDK only after NoError.
     * If the SDK returns no session, the connection is marked disconnected with ERROR and the
     * result becomes RecoverableError; a ConnectionService failure also marks it disconnected and
     * returns that result. The header uses prepareCallInfo's callId, not the local callId, and is
     * added only when prepareCallInfo is given.
     */
    private fun newOutgoingCall(
        number: String,
        sendSdp: Boolean,
        callId: String,
        name: String,
        prepareCallInfo: PrepareCallInfo?,
        isConferenceHost: Boolean
    ): NewCallResult {
        if (sessions.size >= MAX_SESSIONS) {
            Log.w(TAG, "newOutgoingCall()::Failed: " + "Reached max simultaneous sessions")

            return NewCallResult.FatalError("Reached max simultaneous sessions")
        }

        var result = IxrivikConnectionService.newOutgoingCall(
            applicationContext,
            ConnectionUtils.getSipAddress(number),
            callId
        )

        if (result is NewCallResult.NoError) {
            val sessionId = portSipSdk.call(number, sendSdp, false)

            if (sessionId > 0) {
                val newSession =
                    SIPSession(
                        callId,
                        number,
                        name,
                        sessionId,
                        false
                    )

                if (prepareCallInfo != null) {
                    addSIPheader(
                        newSession.sessionId,
                        prepareCallInfo.callId
                    )
                }

                // The conference-host flag is what ixrivikConferenceCallHandler and
                // inIxrivikConferenceCall look for.
                newSession.isIxrivikConferenceHost = isConferenceHost

                sessions.add(newSession)

                broadcastOutgoingCall(newSession.callId)
            } else {
                IxrivikConnectionService.setConnectionDisconnected(
                    callId,
                    DisconnectCause(
                        DisconnectCause.ERROR
                    )
                )

                result = NewCallResult.RecoverableError("SIP session cannot be established")
            }
        } else {
            IxrivikConnectionService.setConnectionDisconnected(
                callId,
                DisconnectCause(
                    DisconnectCause.ERROR
                )
            )
        }


        return result
    }

    /**
     * Adds an X-Ixrivik-Id header with the callId to the session's messages, passing "All" and 1
     * as given; it needs the session id the SDK returned from call.
     */
    private fun addSIPheader(
        sessionId: Long,
        callId: String
    ) {
        portSipSdk.addSipMessageHeader(
            sessionId,
            "All",
            1,
            "X-Ixrivik-Id",
            callId
        )
    }

    /**
     * Refuses when the session is unknown, DISCONNECTED or FAILED, or its sessionId is -1; true
     * only when the SDK returns 0.
     */
    fun answerCall(callId: String?, videoCall: Boolean): Boolean {
        var success = false

        val session = getSessionByCallId(callId)
        if (session != null &&
            session.stateMachine.state != State.DISCONNECTED &&
            session.stateMachine.state != State.FAILED &&
            session.sessionId != -1L
        ) {
            val result = portSipSdk.answerCall(session.sessionId, videoCall)
            FL.d(TAG, "SIPManager answerCall result is: $result")
            success = (result == 0)
        }

        return success
    }

    /**
     * Returns -2 when nothing was sent or when the session ends in FAILED, otherwise the SDK
     * result, with 0 for success. A ringing incoming call is rejected with 486 (Busy Here); any
     * other call is hung up. On 0 the session is closed and its connection marked disconnected
     * locally; any other code fails the session. Unlike answerCall, a FAILED session is not
     * excluded up front.
     */
    fun hangupCall(callId: String?): Int {
        var success = -2

        val session = getSessionByCallId(callId)

        FL.d(TAG, "hangupCall()::State = " + session?.stateMachine?.state)

        if (session != null &&
            session.stateMachine.state != State.DISCONNECTED &&
            session.sessionId != -1L
        ) {
            val result: Int = if (!session.isOutgoing &&
                session.stateMachine.state == State.RINGING
            ) {
                val rejectResult = portSipSdk.rejectCall(session.sessionId, 486)
                FL.d(TAG, "SIPManager hangupCall RINGING result is: $rejectResult")
                rejectResult
            } else {
                val hangUpResult = portSipSdk.hangUp(session.sessionId)
                FL.d(TAG, "SIPManager hangupCall result is: $hangUpResult")
                hangUpResult
            }

            if (result == 0) {
                FL.d(TAG, "SIPManager hangupCall STATE transition")
                ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALL_HANGUP)
                session.stateMachine.transition(Event.CloseCall)

                val state = DisconnectCause(
                    DisconnectCause.LOCAL
                )

                IxrivikConnectionService.setConnectionDisconnected(session.callId, state)
            } else {
                FL.d(TAG, "SIPManager hangupCall STATE transition failed")
                session.stateMachine.transition(Event.CallFailed)
            }

            success = result

            // After a CallFailed transition leaves the session in FAILED, -2 replaces the SDK
            // code, so callers can't tell that case from "nothing to hang up".
            if (session.stateMachine.state == State.FAILED) {
                success = -2
            }
        } else {
            FL.d(TAG, "SIPManager hangupCall result is FALSE")
        }

        return success
    }

    /**
     * Removes the session object after 1.5 s and broadcasts its callId so screens refresh.
     */
    fun handleDisconnectedCallSCreenTimeout(session: SIPSession) {
        val handler = Handler()

        handler.postDelayed({
            sessions.remove(session)
            broadcastCallUpdated(session.callId)
        }, disconnectedCallScreenTimeout)
    }

    /**
     * Stops vibration, ringing and dialing tones only when the legacy audio path is on.
     */
    fun stopVibratingOldCode() {
        if (Flags.useLegacyAudio) {
            callAudioHandler.stopVibrating()
            callAudioHandler.stopIncomingRinging()
            callAudioHandler.stopOutgoingDialing()
        }
    }

    /**
     * Allowed only in ACTIVE or HOLD. muted goes into the second and fourth mute flags and false
     * into the other two. isMuted changes and an update is broadcast only when the SDK returns 0.
     */
    fun muteCall(callId: String?, muted: Boolean): Boolean {
        var success = false

        val session = getSessionByCallId(callId)

        if (session != null &&
            (session.stateMachine.state == State.ACTIVE || session.stateMachine.state == State.HOLD)
        ) {
            val result =
                portSipSdk.muteSession(session.sessionId, false, muted, false, muted)

            if (result == 0) {
                success = true
                session.isMuted = muted

                broadcastCallUpdated(callId)

                if (muted) {
                    ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALL_MUTE)
                } else {
                    ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALL_UNMUTE)
                }
            }
        }

        return success
    }


    /**
     * Calls muteCall for each session and ignores the results; sessions not in ACTIVE or HOLD are
     * skipped by muteCall.
     */
    fun muteCalls(muted: Boolean) {
        for (session in sessions) {
            muteCall(session.callId, muted)
        }
    }


    /**
     * Allowed only for sessions connected or on hold. On SDK success the state machine moves with
     * HoldCall or ContinueCall and analytics are logged; on failure the session state is
     * unchanged.
     */
    fun holdCall(callId: String?, hold: Boolean): Boolean {
        var success = false

        val session = getSessionByCallId(callId)

        if (session != null && (session.isConnected || session.isOnHold)) {
            val result: Int = if (hold) portSipSdk.hold(session.sessionId) else portSipSdk.unHold(
                session.sessionId
            )

            if (result == 0) {
                success = true

                Log.i(
                    TAG,
                    "holdCall()::Success for " + callId + " = " + if (hold) "HOLD" else "UNHOLD"
                )

                if (hold) {
                    ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALL_HOLD)
                    session.stateMachine.transition(Event.HoldCall)
                } else {
                    ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALL_UNHOLD)
                    session.stateMachine.transition(Event.ContinueCall)
                }
            } else {
                Log.e(
                    TAG,
                    "holdCall()::Failed to " + (if (hold) "HOLD" else "UNHOLD") + " call = " + callId + " (" + result + ")"
                )
            }
        } else {
            Log.w(TAG, "holdCall()::Invalid call = $callId")
        }

        return success
    }

    /**
     * Removes the 15 s timeout first so it can't report failure afterwards, and sets
     * isSipRegistered before broadcasting so listeners see "registered". The handler fires once
     * and is dropped. Turning retryRegistrationOnFailure off means a later failure is not retried
     * unless refreshSIPRegistration turns it on again. It then schedules the keep-alive job and
     * restores the normal notification.
     */
    override fun onRegisterSuccess(statusText: String?, statusCode: Int, sipMessage: String) {
        isRegistering = false

        handlerTimeout.removeCallbacksAndMessages(null)

        val specifier = "Status: " + (if (statusText.isNullOrEmpty()) "none" else statusText) +
                " code: " + statusCode

        FL.d(TAG, "onRegisterSuccess()::$specifier")

        prefs.isSipRegistered = true

        onRegisterResponseReceived()

        Flags.isLoginInProgress.set(false)

        oneTimeLoginHandler?.onLoginSuccess(specifier)
        oneTimeLoginHandler = null

        broadcastAuthUpdate()

        lastSuccessfulSIPRegistration = System.currentTimeMillis()

        Flags.retryRegistrationOnFailure = false

        logEventWithTimePassed(true)

        KeepAliveService.scheduleJob()

        ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_SERVER_REGISTERED)

        showServiceNotifiCation(false)
    }

    /**
     * Duration in seconds from registrationTimePassed to now, e.g. a start at 10000 ms and an end
     * at 12345 ms gives 2.345. registrationType picks the login or refresh duration event.
     */
    private fun logEventWithTimePassed(success: Boolean) {
        val timePassed = registrationTimePassed
        if (timePassed != null) {
            val totalTime = System.currentTimeMillis()
            val rawtotalDuration = ((totalTime - timePassed).toFloat() / 1000)
            val bundle = Bundle()
            bundle.putBoolean("success", success)
            bundle.putFloat("totalDuration", rawtotalDuration)
            when (registrationType) {
                SIPREGISTRATION.LOGIN -> {
                    ixrivikAnalytics.logEvent(
                        AnalyticsEvent.VOIP_LOGIN_DURATION,
                        bundle
                    )
                }
                SIPREGISTRATION.REFRESH -> {
                    ixrivikAnalytics.logEvent(
                        AnalyticsEvent.VOIP_REFRESH_DURATION,
                        bundle
                    )
                }

            }

            FL.d(
                TAG,
                "handleIncomingCall Register status: $success" + "Time it took: $rawtotalDuration / ${registrationType}"
            )
        }
    }

    /**
     * Trace: after login or refreshSIPRegistration the retry flag is true, so the first failure
     * calls registerServer once; the flag is then cleared, so a second failure goes to
     * doNotRetryRegistration. The duration and the cleared handlers are handled before either
     * branch.
     */
    override fun onRegisterFailure(statusText: String?, statusCode: Int, sipMessage: String) {
        isRegistering = false
        handlerTimeout.removeCallbacksAndMessages(null)

        val statusDescription = "Status: " + (if (statusText.isNullOrEmpty()) "none" else statusText) +
                " code: " + statusCode

        FL.d(TAG, "onRegisterFailure()::$statusDescription")

        logEventWithTimePassed(false)

        onRegisterResponseReceived()

        if (Flags.retryRegistrationOnFailure) {
            FL.d(TAG, "onRegisterFailure()::Retry registration")

            registerServer()
        } else {
            FL.d(TAG, "onRegisterFailure()::Do NOT retry registration")

            doNotRetryRegistration(statusDescription, statusCode)
        }

        Flags.retryRegistrationOnFailure = false

        ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_SERVER_REGISTRATION_FAILED)
    }

    /**
     * Reached from onRegisterFailure and from the 15 s timeout in registerServer. Clears
     * registration state, reports the failure once to the handler, cancels incoming-call
     * notifications and shows the failure notification unless the status is 408 (Request Timeout)
     * or 503 (Service Unavailable).
     */
    private fun doNotRetryRegistration(errorMessage: String, statusCode: Int) {
        prefs.isSipRegistered = false

        Flags.isLoginInProgress.set(false)

        prefs.SIPuserName = null

        oneTimeLoginHandler?.onLoginFailure(errorMessage)
        oneTimeLoginHandler = null

        broadcastAuthUpdate()

        ixrivikNotifications.cancelNotificationsFromIncomingCallActivity()

        if (!(statusCode == 408 || statusCode == 503)) {
            showServiceNotifiCation(true)
        }
    }

    /**
     * Cancels the SIP notification with tag SIP_NOTIFICATION and id 2 and empties two handlers;
     * runs on both success and failure.
     */
    private fun onRegisterResponseReceived() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(IxrivikNotifications.NotificationActionType.SIP_NOTIFICATION, 2)

        handlerNotification.removeCallbacksAndMessages(null)

        refreshNotReceivingResponseHandler.removeCallbacksAndMessages(null)

        FL.d(
            TAG,
            "*****************************handleIncomingCall continueToHandleIncomingCall onRegisterResponseReceived RESPONSE!!!!!!!!***********************"
        )
    }

    /**
     * Re-points instance to this object if it refers to another one. At capacity the call is
     * rejected with 486 (Busy Here). Otherwise errored sessions are cleared, the display name may
     * be replaced, the session gets the stored caller id if one exists, starts ringing and is put
     * first in the list before the message is processed and the call shown.
     */
    override fun onInviteIncoming(
        sessionId: Long,
        callerDisplayName: String,
        caller: String,
        calleeDisplayName: String,
        callee: String,
        audioCodecNames: String,
        videoCodecNames: String,
        existsAudio: Boolean,
        existsVideo: Boolean,
        sipMessage: String
    ) {
        // Copied into a local var so it can be replaced by the anonymous label below.
        var callerDisplayName = callerDisplayName
        FL.d(
            TAG,
            "onInviteIncoming():: $caller / $callerDisplayName"
        )


        val currentSipManager = instance

        val matchingID = currentSipManager?.instanceId == instanceId

        if (!matchingID) {
            instance = this
        }

        if (sessions.size < MAX_SESSIONS) {
            clearFailedSessions()

            // Example: a caller containing 0000000000 with display name "  ->Reception" splits
            // into "  " and "Reception"; the first part is blank, so the name becomes the
            // anonymous string. Without "->" or with text before it the name is kept.
            if (caller.contains("0000000000")) {
                if (callerDisplayName.indexOf("->") != -1) {
                    val displayName = callerDisplayName.split("->")
                    if (displayName.size > 1) {
                        val id = displayName[0]
                        if (id.trim().isEmpty()) {
                            callerDisplayName = getString(R.string.anonymous)
                        }
                    }
                }
            }

            val newSession =
                SIPSession(
                    false,
                    caller,
                    callerDisplayName,
                    callee,
                    calleeDisplayName,
                    sessionId,
                    existsVideo
                )

            // use the stored caller id for the new session
            val currentId = prefs.SIPcallerId

            if (currentId != null) {
                newSession.callId = currentId
            }

            newSession.setAudioExists(existsAudio)

            // The transition runs before the session is added, so listeners of the list never see
            // it before it is ringing.
            newSession.stateMachine.transition(Event.StartRinging)

            sessions.add(0, newSession)

            processSIPMessage(sipMessage, newSession)
            broadcastIncomingCall(newSession.callId)

            showIncomingCall(newSession)
        } else {
            portSipSdk.rejectCall(sessionId, 486)
        }
    }

    /**
     * For an outgoing call: moves the session to connecting, records its callId as the call not to
     * hold and as the current SIP caller id, then broadcasts ADD_CALLS_SIP.
     */
    override fun onInviteTrying(sessionId: Long) {
        FL.d(TAG, "STATE onInviteTrying()::")

        ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALL_OUTGOING_STARTED)

        val session = getSessionBySessionId(sessionId)

        if (session != null) {
            session.stateMachine.transition(Event.StartConnecting)

            Flags.notToHold = session.callId

            prefs.SIPcallerId = session.callId

            val broadcastManager =
                LocalBroadcastManager.getInstance(this)
            broadcastManager.sendBroadcast(Intent(Flags.ADD_CALLS_SIP))
        }
    }

    /**
     * Updates only the media flags and the parsed SIP message; no state transition happens here.
     */
    override fun onInviteSessionProgress(
        sessionId: Long,
        audioCodecNames: String,
        videoCodecNames: String,
        existsEarlyMedia: Boolean,
        existsAudio: Boolean,
        existsVideo: Boolean,
        sipMessage: String
    ) {
        FL.d(TAG, "onInviteSessionProgress()::")

        val session = getSessionBySessionId(sessionId)

        if (session != null) {
            session.setAudioExists(existsAudio)
            session.setVideo(existsVideo)

            processSIPMessage(sipMessage, session)
        }
    }

    /**
     * Moves the session to dialing and keeps the provisional status code and text for display.
     */
    override fun onInviteRinging(sessionId: Long, statusText: String, statusCode: Int, sipMessage: String) {
        FL.d(TAG, "STATE onInviteRinging()::")
        ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALL_INCOMING)

        val session = getSessionBySessionId(sessionId)

        if (session != null) {
            session.stateMachine.transition(Event.StartDialing)
            session.statusCode = statusCode
            session.statusMessage = statusText

            processSIPMessage(sipMessage, session)
        }
    }

    /**
     * Answers the session, then fills names and handles that are still empty. If
     * conferenceSomeoneElse was set, the flag is cleared and a conference is created for this
     * session; otherwise the next queued call is referred into an existing conference.
     */
    override fun onInviteAnswered(
        sessionId: Long,
        callerDisplayName: String?,
        caller: String?,
        calleeDisplayName: String?,
        callee: String?,
        audioCodecNames: String,
        videoCodecNames: String,
        existsAudio: Boolean,
        existsVideo: Boolean,
        sipMessage: String
    ) {
        FL.d(TAG, "onInviteAnswered()::")

        val session = getSessionBySessionId(sessionId)
        if (session != null) {
            session.stateMachine.transition(Event.AnswerCall)
            setCallerDisplayNameOrHandle(callerDisplayName, session, false, false)
            setCallerDisplayNameOrHandle(calleeDisplayName, session, true, false)
            setCallerDisplayNameOrHandle(caller, session, false, true)
            setCallerDisplayNameOrHandle(callee, session, true, true)

            session.setAudioExists(existsAudio)
            session.setVideo(existsVideo)

            processSIPMessage(sipMessage, session)

            if (conferenceSomeoneElse) {
                conferenceSomeoneElse = false

                val conferenceSessions = ArrayList<SIPSession>()
                conferenceSessions.add(session)

                createIxrivikConference(conferenceSessions)
            } else {
                iterateThroughCallsToAddToConference()
            }
        }
    }

    // Only fills in the name or handle when the session does not have one yet
    private fun setCallerDisplayNameOrHandle(
        value: String?,
        session: SIPSession,
        reverseIsOutgoing: Boolean,
        isHandle: Boolean
    ) {
        if (value.isNullOrEmpty()) {
            return
        }

        val valueToAssign: String = value.trim { it <= ' ' }

        // Trace: for an outgoing session, callerDisplayName (reverse false) gives true != false,
        // so it fills calleeName, and calleeDisplayName (reverse true) fills remoteName; for an
        // incoming session the two are swapped.
        val isCallee = session.isOutgoing != reverseIsOutgoing

        val existingValue = when {
            isCallee && isHandle -> session.calleeHandle
            isCallee -> session.calleeName
            isHandle -> session.remoteHandle
            else -> session.remoteName
        }

        // A value already stored, after trimming, is never overwritten.
        if (existingValue != null && existingValue.trim { it <= ' ' }.isNotEmpty()) {
            return
        }

        when {
            isCallee && isHandle -> session.calleeHandle = valueToAssign
            isCallee -> session.calleeName = valueToAssign
            isHandle -> session.remoteHandle = valueToAssign
            else -> session.remoteName = valueToAssign
        }
    }

    /**
     * Handles one queued call per run: the first callId is taken off the queue and referred to the
     * conference host's remote handle. It runs again after a clean transfer, onACTVTransferSuccess
     * and onInviteAnswered. Nothing happens while the queue is empty or no host exists. If the
     * removed id matches no session, transfer only logs, and the next id waits for another
     * trigger.
     */
    private fun iterateThroughCallsToAddToConference() {
        val callIdToTransferHandleTo = ixrivikConferenceCallHandler

        if (callsToAddToConference.size > 0 && callIdToTransferHandleTo != null) {
            val currentIndex = 0

            val currentCallID = callsToAddToConference.removeAt(currentIndex)
            val sipManager = instance
            val sessionToTransfer = sipManager?.getSessionByCallId(currentCallID)

            FL.i(TAG, "iterateThroughCallsToAddToConference()::$currentCallID")

            transfer(sessionToTransfer, callIdToTransferHandleTo)
        }
    }

    /**
     * Attended transfer that joins session to transferSession, sending session's remote handle or
     * the anonymous string. On SDK success transferSession's call is hung up and broadcast, and a
     * non-zero hangup result is reported as an error. The "requested" analytics event is logged on
     * every path, including null arguments.
     */
    fun transfer(session: SIPSession?, transferSession: SIPSession?) {
        if (session != null && transferSession != null) {
            val transferCallId = transferSession.callId

            FL.d(
                TAG,
                "transfer()::" + transferCallId + " / Replace Session: " + session.callId + " / Remote Handle: " + session.remoteHandle
            )

            val result = portSipSdk.attendedRefer(
                transferSession.sessionId,
                session.sessionId,
                if (session.remoteHandle.isNullOrEmpty()) getString(R.string.anonymous) else (session.remoteHandle)
            )

            if (result != 0) {
                val errorStringID = getString(R.string.error_one_line_active)

                FL.w(TAG, "transfer()::" + errorStringID)

                broadcastError(transferCallId, errorStringID)
            } else {
                val resultHangupCall = hangupCall(transferCallId)

                broadcastCallUpdated(transferCallId)

                if (resultHangupCall != 0) {
                    val errorMessage =
                        getString(R.string.error_failed_hangup) + resultHangupCall

                    FL.w(
                        TAG,
                        "transfer()::$errorMessage"
                    )

                    broadcastError(transferCallId, errorMessage)

                    ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALL_TRANSFER_FAILED)
                }
            }
        } else {
            FL.w(
                TAG,
                "transfer()::Failed to transfer call. Transfer: $transferSession / Session: $session"
            )
        }

        ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALLS_TRANSFER_REQUESTED)
    }

    /**
     * Refers the session to handle. On success its own call is hung up; only when that hangup
     * returns 0 does the next queued conference call start.
     */
    fun transfer(session: SIPSession?, handle: String?) {
        if (session != null) {
            val resultTransfer = portSipSdk.refer(session.sessionId, handle)
            val callId = session.callId

            FL.d(
                TAG,
                "transfer()::" + handle + " / Replace Session: " + session.sessionId + " / Remote Handle: " + session.remoteHandle
            )

            if (resultTransfer != 0) {
                val errorMessage =
                    "Failed to refer the call. Error Code: $resultTransfer"

                FL.w(TAG, "transfer()::$errorMessage")

                broadcastError(callId, errorMessage)
            } else {
                val resultOldCall = hangupCall(callId)

                broadcastCallUpdated(callId)

                if (resultOldCall != 0) {
                    val errorMessage =
                        getString(R.string.error_failed_hangup) + resultOldCall

                    FL.w(TAG, "transfer()::$errorMessage")

                    broadcastError(callId, errorMessage)
                } else {
                    iterateThroughCallsToAddToConference()
                }
            }
        } else {
            FL.w(TAG, "transfer()::Failed: Session is null")
        }
    }

    /**
     * Needs the SIP user name and otherwise returns FatalError. It dials CONFERENCE_PREFIX plus
     * the user name with SDP and the host flag, and queues the given calls only when that dial
     * succeeds; onInviteAnswered for the host call then starts moving them.
     */
    fun createIxrivikConference(moveCalls: ArrayList<SIPSession>): NewCallResult {
        var ixrivikConferenceId: NewCallResult = NewCallResult.FatalError("SIP username is unavailable")

        val sipUserName = prefs.SIPuserName

        if (sipUserName != null) {
            val conferenceCallHandle = Flags.CONFERENCE_PREFIX + sipUserName

            FL.d(
                TAG,
                "createIxrivikConference()::$conferenceCallHandle"
            )

            val callId =
                UUID.randomUUID().toString()

            val conferenceName = getString(R.string.ixrivik_conference)

            ixrivikConferenceId =
                newOutgoingCall(conferenceCallHandle, true, callId, conferenceName, null, true)

            if (ixrivikConferenceId is NewCallResult.NoError) {
                for (currentSippSession in moveCalls) {
                    callsToAddToConference.add(currentSippSession.callId)
                }
            } else {
                Log.e(TAG, "createIxrivikConference()::Failed")
            }
        }

        return ixrivikConferenceId
    }

    /**
     * Sends the tone to the given call, or else to the session at the revalidated active index.
     * 160 and true are passed as given to sendDtmf.
     */
    fun sendDTMF(call: SIPSession?, dtmf: Int?) {
        updateActiveCallIndex()
        if (activeCallIndex < 0 && call == null)//no active call exist and none given
            return

        var session = call
        if (session == null && sessions.size > activeCallIndex) session = sessions[activeCallIndex]

        if (session != null) {
            val code = portSipSdk.sendDtmf(
                session.sessionId,
                playDTMFMethod, dtmf as Int, 160, true
            )
            if (code != 0) {
                FL.e(TAG, "Error trying to send dmtf: $code")
            } else {
                FL.d(TAG, "Send DTMF event")
            }
        }
    }

    /**
     * Keeps the current index while it is in range and its session is ACTIVE; otherwise it scans
     * for the first ACTIVE session, or -1 if none. Example: sessions [RINGING, ACTIVE] with index
     * 0 give 1.
     */
    private fun updateActiveCallIndex() {
        if (sessions.size <= 0) {
            activeCallIndex = -1
            return
        }

        if (activeCallIndex < 0 ||
            activeCallIndex >= sessions.size ||
            sessions[activeCallIndex].stateMachine.state != State.ACTIVE
        ) {
            activeCallIndex = -1
            for (i in sessions.indices) {
                if (sessions[i].stateMachine.state == State.ACTIVE) {
                    activeCallIndex = i
                    break
                }
            }
        }
    }

    /**
     * Clears call notifications before the session is failed, records the code and reason,
     * broadcasts the reason with the SIP message, and deletes the session after 20 s. The failure
     * event is logged even when no session matches.
     */
    override fun onInviteFailure(sessionId: Long, reason: String, code: Int, sipMessage: String) {
        FL.d(TAG, "onInviteFailure()::" + sessionId + " / " + reason + " / " + code + " / " + sipMessage)

        removeNotificationsFromStatusBar()

        val session = getSessionBySessionId(sessionId)

        if (session != null) {
            val callId = session.callId

            session.stateMachine.transition(Event.CallFailed)
            session.statusCode = code
            session.statusMessage = reason

            processSIPMessage(sipMessage, session)

            broadcastError(callId, reason + " -> " + sipMessage)

            Handler().postDelayed({
                deleteSession(sessionId)
                broadcastCallUpdated(callId)
            }, failedCallScreenTimeout)
        }

        ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALL_FAILED)
    }

    /**
     * Sets isGSMCall to true, then closes the incoming call screen only when CallManager has no
     * calls and no SIP call is connected or ringing; otherwise it asks screens to refresh. The
     * running-call job is cancelled in both cases.
     */
    fun removeNotificationsFromStatusBar() {
        var broadcastManager =
            LocalBroadcastManager.getInstance(this)

        prefs.isGSMCall = true

        if (callManager.myCalls.size < 1 && numberOfActiveOrConnectingCalls < 1) {
            ixrivikNotifications.cancelNotificationsFromIncomingCallActivity()

            broadcastManager.sendBroadcast(Intent(Flags.CLOSE_INCOMING_ACTIVITY))
        } else {
            broadcastManager.sendBroadcast(Intent(Flags.UPDATE_CALLS))
        }

        FL.d(
            TAG,
            "removeNotificationsFromStatusBar called"
        )

        runningCallJobService.cancelJob()
    }

    /**
     * Only broadcasts RESET_AUDIO_STATE; the receivers of that broadcast change the audio route.
     */
    fun setEarPiece() {
        val broadcastManager = LocalBroadcastManager.getInstance(this)

        broadcastManager.sendBroadcast(Intent(Flags.RESET_AUDIO_STATE))
    }

    /**
     * Always broadcasts an update, in addition to any broadcast processSIPMessage sends.
     */
    override fun onInviteUpdated(
        sessionId: Long,
        audioCodecNames: String,
        videoCodecNames: String,
        existsAudio: Boolean,
        existsVideo: Boolean,
        sipMessage: String
    ) {
        FL.d(TAG, "onInviteUpdated()::")

        val session = getSessionBySessionId(sessionId)

        if (session != null) {
            session.setAudioExists(existsAudio)
            session.setVideo(existsVideo)

            processSIPMessage(sipMessage, session)
            broadcastCallUpdated(session.callId)
        }
    }

    /**
     * Moves the session with AnswerCall, the same event onInviteAnswered sends.
     */
    override fun onInviteConnected(sessionId: Long) {
        FL.d(TAG, "onInviteConnected()::" + sessionId)
        ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALL_CONNECTED)

        val session = getSessionBySessionId(sessionId)

        if (session != null) {
            session.stateMachine.transition(Event.AnswerCall)
        }
    }

    override fun onInviteBeginingForward(forwardTo: String) {
        FL.d(TAG, "onInviteBeginingForward()::")
    }

    /**
     * The remote side ended the call: the session is closed, its connection marked disconnected by
     * REMOTE, and it is deleted after 20 s.
     */
    override fun onInviteClosed(sessionId: Long) {
        FL.d(TAG, "onInviteClosed()::" + sessionId)
        ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALL_FINISHED)

        val session = getSessionBySessionId(sessionId)

        if (session != null) {
            val callId = session.callId

            session.stateMachine.transition(Event.CloseCall)

            val handler = Handler()

            handler.postDelayed({
                deleteSession(sessionId)
                broadcastCallUpdated(callId)
            }, failedCallScreenTimeout)

            val state = DisconnectCause(
                DisconnectCause.REMOTE
            )

            IxrivikConnectionService.setConnectionDisconnected(session.callId, state)
        }
    }

    /**
     * Dialog, hold, refer, transfer, presence, message, subscription and playback callbacks from
     * here down only log their name; none of them changes a session.
     */
    override fun onDialogStateUpdated(
        p0: String?,
        p1: String?,
        p2: String?,
        p3: String?
    ) {
        FL.d(TAG, "onDialogStateUpdated")
    }

    override fun onRemoteHold(p0: Long) {
        FL.d(TAG, "onRemoteHold")
    }

    override fun onRemoteUnHold(
        p0: Long,
        p1: String?,
        p2: String?,
        p3: Boolean,
        p4: Boolean
    ) {
        FL.d(TAG, "onRemoteUnHold")
    }

    override fun onReceivedRefer(
        p0: Long,
        p1: Long,
        p2: String?,
        p3: String?,
        p4: String?
    ) {
        FL.d(TAG, "onReceivedRefer")
    }

    override fun onReferAccepted(p0: Long) {
        FL.d(TAG, "onReferAccepted")
    }

    override fun onReferRejected(p0: Long, p1: String?, p2: Int) {
        FL.d(TAG, "onReferRejected")
    }

    override fun onTransferTrying(p0: Long) {
        FL.d(TAG, "onTransferTrying")
    }

    override fun onTransferRinging(p0: Long) {
        FL.d(TAG, "onTransferRinging")
    }

    /**
     * The only transfer callback with an action: a finished attended transfer moves the next
     * queued call into the conference.
     */
    override fun onACTVTransferSuccess(p0: Long) {
        FL.d(TAG, "onACTVTransferSuccess")
        iterateThroughCallsToAddToConference()
    }

    override fun onACTVTransferFailure(p0: Long, p1: String?, p2: Int) {
        FL.d(TAG, "onACTVTransferFailure")
    }

    override fun onReceivedSignaling(pSessionId: Long, signaling: String?) {
        FL.d(TAG, "onReceivedSignaling")
    }

    override fun onSendingSignaling(p0: Long, p1: String?) {
        FL.d(TAG, "onSendingSignaling")
    }

    override fun onWaitingVoiceMessage(p0: String?, p1: Int, p2: Int, p3: Int, p4: Int) {
        FL.d(TAG, "onWaitingVoiceMessage")
    }

    override fun onWaitingFaxMessage(p0: String?, p1: Int, p2: Int, p3: Int, p4: Int) {
        FL.d(TAG, "onWaitingFaxMessage")
    }

    override fun onRecvDtmfTone(p0: Long, p1: Int) {
        FL.d(TAG, "onRecvDtmfTone")
    }

    override fun onRecvOptions(p0: String?) {
        FL.d(TAG, "onRecvOptions")
    }

    override fun onRecvInfo(p0: String?) {
        FL.d(TAG, "onRecvInfo")
    }

    override fun onRecvNotifyOfSubscription(
        p0: Long,
        p1: String?,
        p2: ByteArray?,
        p3: Int
    ) {
        FL.d(TAG, "onRecvNotifyOfSubscription")
    }

    override fun onPresenceRecvSubscribe(
        p0: Long,
        p1: String?,
        p2: String?,
        p3: String?
    ) {
        FL.d(TAG, "onPresenceRecvSubscribe")
    }

    override fun onPresenceOnline(p0: String?, p1: String?, p2: String?) {
        FL.d(TAG, "onPresenceOnline")
    }

    override fun onPresenceOffline(p0: String?, p1: String?) {
        FL.d(TAG, "onPresenceOffline")
    }

    override fun onRecvMessage(
        p0: Long,
        p1: String?,
        p2: String?,
        p3: ByteArray?,
        p4: Int
    ) {
        FL.d(TAG, "onRecvMessage")
    }

    override fun onRecvOutOfDialogMessage(
        p0: String?,
        p1: String?,
        p2: String?,
        p3: String?,
        p4: String?,
        p5: String?,
        p6: ByteArray?,
        p7: Int,
        p8: String?
    ) {
        FL.d(TAG, "onRecvOutOfDialogMessage")
    }

    override fun onSendMessageSuccess(p0: Long, p1: Long) {
        FL.d(TAG, "onSendMessageSuccess")
    }

    override fun onSendMessageFailure(
        p0: Long,
        p1: Long,
        p2: String?,
        p3: Int
    ) {
        FL.d(TAG, "onSendMessageFailure")
    }

    override fun onSendOutOfDialogMessageSuccess(
        p0: Long,
        p1: String?,
        p2: String?,
        p3: String?,
        p4: String?
    ) {
        FL.d(TAG, "onSendOutOfDialogMessageSuccess")
    }

    override fun onSendOutOfDialogMessageFailure(
        p0: Long,
        p1: String?,
        p2: String?,
        p3: String?,
        p4: String?,
        p5: String?,
        p6: Int
    ) {
        FL.d(TAG, "onSendOutOfDialogMessageFailure")
    }

    override fun onSubscriptionFailure(p0: Long, p1: Int) {
        FL.d(TAG, "onSubscriptionFailure")
    }

    override fun onSubscriptionTerminated(p0: Long) {
        FL.d(TAG, "onSubscriptionTerminated")
    }

    override fun onPlayAudioFileFinished(p0: Long, p1: String?) {
        FL.d(TAG, "onPlayAudioFileFinished")
    }

    override fun onPlayVideoFileFinished(p0: Long) {
        FL.d(TAG, "onPlayVideoFileFinished")
    }

    private fun showIncomingCall(session: SIPSession) {
        FL.d(TAG, "showIncomingCall()::")

        notifyConnectionServiceIncomingCall(session)
    }

    /**
     * Holds every session except the one with notToHold, or every session when it is null; it
     * loops over a copy and skips sessions already on hold. holdCall refuses sessions that are
     * neither connected nor on hold.
     */
    fun holdAllExceptCallID(notToHold: String?) {
        Log.d(TAG, "holdAllExceptCallID()::$notToHold")

        for (session in sessionsToTransferConference) {
            if (notToHold == null || !session.callId.contentEquals(notToHold)) {
                if (!session.isOnHold) {
                    if (holdCall(session.callId, true)) {
                        Log.i(
                            TAG,
                            "holdAllExceptCallID()::Now on hold = " + session.callId
                        )
                    } else {
                        Log.e(
                            TAG,
                            "holdAllExceptCallID()::Failed to put on hold = " + session.callId
                        )
                    }
                } else {
                    Log.i(
                        TAG,
                        "holdAllExceptCallID()::Already on hold = " + session.callId
                    )
                }
            }
        }
    }

    /**
     * Stores the callId in prefs and Flags before any UI starts so other screens see this call as
     * current. On Android O and later, except on Chromebooks, the call goes to
     * IxrivikConnectionService, and any result other than NoError marks the connection
     * disconnected with ERROR; otherwise the activity path is used.
     */
    private fun notifyConnectionServiceIncomingCall(session: SIPSession) {
        val callId = session.callId

        prefs.isGSMCall = false
        prefs.SIPcallerId = callId

        Flags.notToHold = callId

        MainActivity.navigateTo = NavigationFromCall.DO_NOTHING

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Flags.isChromeBook) {
            val result = IxrivikConnectionService.newIncomingCall(
                applicationContext,
                ConnectionUtils.getSipAddress(session.remoteHandle),
                callId
            )

            if (result !is NewCallResult.NoError) {
                IxrivikConnectionService.setConnectionDisconnected(
                    callId,
                    DisconnectCause(
                        DisconnectCause.ERROR
                    )
                )
            }
        } else {
            oldLogicNoConnectionService(session)
        }
    }


    /**
     * Opens IncomingCallActivity directly; FLAG_ACTIVITY_NEW_TASK is needed to start an activity
     * from a service context. Caller ID data held under key "0" is moved to this call's id. After
     * 1 s the caller id is set again and the call lists are told to refresh. Ringing and vibration
     * then start.
     */
    private fun oldLogicNoConnectionService(session: SIPSession) {
        callScreenHandler.callAddressable = null

        val broadcastManager =
            LocalBroadcastManager.getInstance(this)

        try {
            // Start activity as new task
            val intent = Intent(this, IncomingCallActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra(
                PARAM_CALL_NAME, session.remoteName
            )
            intent.putExtra(PARAM_CALL_ID, session.callId)
            startActivity(intent)
        } catch (e: Exception) {
            FL.e(
                TAG,
                "Error: handleIncomingCall notifyConnectionServiceIncomingCall - Cannot open activity: " + e.message
            )
        }

        FL.d(
            TAG,
            "handleIncomingCall notifyConnectionServiceIncomingCall:" + session.callId
        )

        val landlineCallerID =
            callScreenHandler.getCallerIDValue("0", CallScreenHandler.TypeValue.LANDLINE)

        if (landlineCallerID != null) {
            val finalLandlineCallerID: CallScreenCallerIDData = callScreenHandler.callerIDS.getValue("0")

            callScreenHandler.callerIDS[session.callId] = finalLandlineCallerID

            callScreenHandler.clearCallerIDData("0")
        }

        val handler = Handler()

        handler.postDelayed({
            prefs.SIPcallerId = session.callId
            broadcastManager.sendBroadcast(Intent(Flags.ADD_CALLS_SIP))
            broadcastManager.sendBroadcast(Intent(Flags.ADD_CALLS_SIP_INCOMING))
        }, 1000)

        if (Flags.useLegacyAudio) {
            callAudioHandler.checkToDisableRingTone()
        }
        callAudioHandler.startVibrating()
        callAudioHandler.playIncomingRinging()
    }

    /**
     * Returns null because the service is only started, never bound.
     */
    override fun onBind(p0: Intent?): IBinder? {
        return null
    }

    /**
     * The packet, raw media and audio-device callbacks have empty bodies, so these SDK events are
     * ignored.
     */
    override fun onReceivedRTPPacket(
        p0: Long,
        p1: Boolean,
        p2: ByteArray?,
        p3: Int
    ) {
    }

    override fun onSendingRTPPacket(
        p0: Long,
        p1: Boolean,
        p2: ByteArray?,
        p3: Int
    ) {
    }

    override fun onAudioRawCallback(
        p0: Long,
        p1: Int,
        p2: ByteArray?,
        p3: Int,
        p4: Int
    ) {
    }

    override fun onVideoRawCallback(
        p0: Long,
        p1: Int,
        p2: Int,
        p3: Int,
        p4: ByteArray?,
        p5: Int
    ) {
    }

    override fun onAudioDeviceChanged(
        p0: PortSipEnumDefine.AudioDevice?,
        p1: MutableSet<PortSipEnumDefine.AudioDevice>?
    ) {
    }
}
