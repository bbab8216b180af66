/*
 * Runs as a WorkManager CoroutineWorker that handles one incoming-call push. It first promotes
 * itself to a foreground phone-call notification, then reads the push fields from its input Data.
 * Under the SIP call strategy it refreshes or redoes SIP registration first and goes on only from
 * the login handler's success callback; other strategies go straight on.
 * continueToHandleIncomingCall builds a contact from the pushed name, number and landline, starts
 * contact creation, and sends a PhoneCallConfirmation when creation reports back or after a 5 s
 * fallback, whichever comes first. The phoneCallConfirmation field and the two duration loggers
 * are set in continueToHandleIncomingCall and read in sendConfirmPhoneCall, so confirmation
 * depends on that step having run.
 */
package com.ixrivik.android.pushmessages

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.bosphere.filelogger.FL
import com.google.gson.JsonParseException
import com.ixrivik.android.App
import com.ixrivik.android.R
import com.ixrivik.android.dialer.CallManager
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.model.PushedIncomingPhoneCallAddressable
import com.ixrivik.android.model.IxrivikContact
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.android.service.RunningCallJobService
import com.ixrivik.android.sip.SIPLoginHandler
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.timer.IxrivikContactResetTimer
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.WakeLockHandler
import com.ixrivik.android.util.IxrivikNotifications
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.communication.IxrivikContactManager
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.DurationLogger
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.model.CallStrategy
import com.ixrivik.restclient.model.PhoneCallConfirmation
import com.ixrivik.restclient.validation.ValidationException
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class IncomingPhoneCallPushHandler(
    var context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams), KoinComponent {

    /**
     * A getter, so the system service is looked up again on every access rather than cached.
     */
    private val notificationManager get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val prefs: IxrivikPreferences by inject()
    val me: Me by inject()
    val callScreenHandler: CallScreenHandler by inject()
    val runningCallJobService: RunningCallJobService by inject()
    val ixrivikContactManager: IxrivikContactManager by inject()
    val capabilityPrefs: CapabilityPrefs by inject()
    val ixrivikAnalytics: IxrivikAnalytics by inject()
    val settingsApiService: SettingsApiService by inject()
    val wakeLockHandler: WakeLockHandler by inject()
    private val ixrivikContactResetTimer: IxrivikContactResetTimer by inject()
    val callManager: CallManager by inject()

    /**
     * Holds the subscription to the confirmation request made in sendConfirmPhoneCall.
     */
    protected val compositeDisposable = CompositeDisposable()
    /**
     * Created in continueToHandleIncomingCall; while it is still null, sendConfirmPhoneCall does
     * nothing at all.
     */
    private var phoneCallConfirmation: PhoneCallConfirmation? = null

    /**
     * Both loggers start at the push's received time. This one is ended only when a contact
     * creation result is reported; the total logger is ended when the confirmation request
     * succeeds or fails.
     */
    private val upToApiCallDurationLogger = DurationLogger()
    private val totalDurationLogger = DurationLogger()

    internal val TAG = Log.getTag(IncomingPhoneCallPushHandler::class.java.simpleName, Log.Cat.PUSH)
    /**
     * Threshold in milliseconds for isConfirmationTooLate: a push delayed 31000 ms exceeds 30000
     * and counts as late.
     */
    val INCOMING_CALL_PUSH_TOO_LATE = 30 * 1000

    /**
     * On API 26+ it tries to run in the foreground, and a failure there is only logged. Any
     * exception escaping handleIncomingCall yields Result.failure after the notification is
     * cancelled and the wake lock is released.
     */
    override suspend fun doWork(): Result {
        try {
            FL.d(TAG, "handleIncomingCall doWork: ENTERED")
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    val forg = createForegroundInfo()
                    // get() blocks until WorkManager has applied the foreground state, so the
                    // notification is showing before the SIP work starts.
                    setForegroundAsync(forg).get()
                } catch (e: Exception) {
                    FL.d(TAG, "handleIncomingCall: createForegroundInfo error: " + e.message)
                }
            }

            // The incoming-call notification is cancelled 10 s after the worker starts, on the
            // main looper, whatever the outcome of the flow.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed(
                {
                    notificationManager.cancel(Flags.incomingCallNotificationID)

                },
                10L * 1000
            )
            return handleIncomingCall(inputData, context)
        } catch (e: Exception) {
            notificationManager.cancel(Flags.incomingCallNotificationID)
            wakeLockHandler.releaseWakeLock()
            return Result.failure()
        }
    }

    @Throws(JsonParseException::class, ValidationException::class)
    fun handleIncomingCall(bundle: Data, context: Context): Result {
        FL.d(TAG, "handleIncomingCall: ENTERED")
        ixrivikContactResetTimer.stop()
        // A missing pushDelayInMillis reads as 0, which never counts as too late.
        val pushDelayMillis = bundle.getLong("pushDelayInMillis", 0L)

        // One-time handler for the SIP login. Only a successful login continues the flow. A
        // failure sends no call confirmation; it removes the notification and releases the wake lock.
        val loginHandler = object : SIPLoginHandler {
            override fun onLoginSuccess(message: String) {
                try {
                    FL.d(
                        TAG,
                        "============================================================================"
                    )
                    FL.d(TAG, "handleIncomingCall Login to Ixrivik Server onLoginSuccess: $message")
                    FL.d(
                        TAG,
                        "============================================================================"
                    )
                    continueToHandleIncomingCall(bundle, context, pushDelayMillis)
                } catch (e: Exception) {
                    FL.d(TAG, "handleIncomingCall Login to Ixrivik Server Error: " + e.message)
                }
            }

            override fun onLoginFailure(errorMessage: String) {
                FL.d(
                    TAG,
                    "============================================================================"
                )
                FL.d(TAG, "handleIncomingCall Login to Ixrivik Server onLoginFailure: $errorMessage")
                FL.d(
                    TAG,
                    "============================================================================"
                )
                notificationManager.cancel(Flags.incomingCallNotificationID)
                wakeLockHandler.releaseWakeLock()
            }
        }

        // The late check only logs and records analytics; the flow continues either way.
        if (isConfirmationTooLate(pushDelayMillis)) FL.d(TAG, "handleIncomingCall isConfirmationTooLate")

        // Non-SIP strategies clear caller-ID slot "0" unless keepAddressable is set.
        // continueToHandleIncomingCall sets that flag when a push carries a landline, so that
        // entry is kept.
        if (capabilityPrefs.callStrategy != CallStrategy.SIP && !callManager.keepAddressable) {
            callScreenHandler.clearCallerIDData("0")
        }

        val useSip = capabilityPrefs.callStrategy == CallStrategy.SIP
        // A SIP-routed call is marked as not being a GSM call before registration starts.
        if (useSip) prefs.isGSMCall = false

        if (useSip) {
            if (Build.VERSION.SDK_INT >= 28) {
                val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                FL.d(TAG, "handleIncomingCall app standby Bucket is: " + usageStatsManager.appStandbyBucket)
            }
            SIPManager.reInitSIP(context, false)
            // On a cold start the service is created after reInitSIP returns: wait for it (at most 10 s).
            for (i in 1..100) if (SIPManager.instance == null) Thread.sleep(100)
            FL.d(TAG, "handleIncomingCall CHECK SIPMANAGER INSTANCE: " + SIPManager.instance)

            val sipManager = SIPManager.instance
            if (sipManager != null) {
                // While a login is already running or a call is active, registration is left alone
                // and the flow continues directly instead of waiting for a login callback.
                if (Flags.isLoginInProgress.get() || sipManager.inActiveCall()) {
                    FL.d(TAG, "handleIncomingCall DO NOTHING regarding SIP registration")
                    continueToHandleIncomingCall(bundle, context, pushDelayMillis)
                } else {
                    if (prefs.isSipRegistered) {
                        FL.d(TAG, "handleIncomingCall Refresh SIP Registration")

                        // The one-time handler is attached before the refresh, so the registration
                        // response can reach onLoginSuccess or onLoginFailure.
                        sipManager.oneTimeLoginHandler = loginHandler
                        App.subscribeToCallsNotifications(context)
                        // A refresh that returns false falls back to full re-registration with the
                        // same handler; on true, the handler is awaited.
                        if (!sipManager.refreshSIPRegistration()) {
                            sipManager.tryToReRegisterBecauseRefreshFailed(context, loginHandler)
                        } else {
                            FL.d(TAG, "handleIncomingCall continueToHandleIncomingCall Refresh Success. Waiting for response!!!!!!!!!")

                        }
                    } else {
                        FL.d(TAG, "handleIncomingCall Login to Ixrivik Server")

                        sipManager.oneTimeLoginHandler = loginHandler
                        App.subscribeToCallsNotifications(context)
                        // Not registered yet, so it skips the refresh and goes straight to
                        // re-registration.
                        sipManager.tryToReRegisterBecauseRefreshFailed(context, loginHandler)

                    }
                }
            } else loginHandler.onLoginFailure("No SIP service")
            // The rest of the flow will run in the loginHandler.onLoginSuccess() method which is called only when the connection to the XE server is available
        } else
            continueToHandleIncomingCall(bundle, context, pushDelayMillis)

        // Returns success as soon as the flow has been started; the confirmation itself completes
        // later in callbacks.
        return Result.success()
    }

    @Throws(ValidationException::class)
    private fun continueToHandleIncomingCall(
        bundle: Data,
        context: Context,
        pushDelayMillis: Long
    ) {
        // A missing pushReceivedTime makes both loggers start from 0.
        totalDurationLogger.start(bundle.getLong("pushReceivedTime", 0L))
        upToApiCallDurationLogger.start(bundle.getLong("pushReceivedTime", 0L))

        var landLine: String? = bundle.getString("landline")

        // personalLine defaults to true, so the landline is used only when the push explicitly
        // sets it to false.
        if (bundle.getBoolean("personalLine", true))
            landLine = null

        landLine?.let {
            // Marks the caller-ID data as to be kept, so the clearing step in handleIncomingCall
            // skips it on later non-SIP pushes.
            callManager.keepAddressable = true
            callScreenHandler.addCallerIDData("0", CallScreenHandler.TypeValue.LANDLINE, it)
        }

        var contactName = bundle.getString("name")
        var pushedPhoneNumber = bundle.getString("number")
        val confirmationId = bundle.getString("confID")

        // Null when callType is absent, hence the comparison with true below.
        val isCallBack = bundle.getString("callType")?.contentEquals(
            PushedIncomingPhoneCallAddressable.CallType.CALL_BACK.name
        )
        if (isCallBack == true) {
            // For a call-back the PBX caller ID replaces the pushed number. The forced name is
            // used only if it is set and the strategy is FORCED_ON_PBX.
            pushedPhoneNumber = prefs.pbxCallerId
            if (Flags.nameForcedOnPBXOutgoing != null)
                if (capabilityPrefs.callStrategy == CallStrategy.FORCED_ON_PBX)
                    contactName = Flags.nameForcedOnPBXOutgoing
        }
        // Cleared on every push so a forced name cannot carry over to a later call.
        Flags.nameForcedOnPBXOutgoing = null

        // Without a number nothing further happens: no contact is created and no confirmation is
        // sent.
        pushedPhoneNumber?.let {
            // Set by the fallback once it has confirmed, so a late creation callback does not
            // confirm a second time.
            var called = false

            val handlerConfirmCall = Handler(Looper.getMainLooper())

            // Falls back to the localized "unknown" string when the push has no name.
            val name = contactName ?: context.getString(R.string.unknown)
            val phoneNumber = PhoneNumber(pushedPhoneNumber)
            val ixrivikContact = IxrivikContact(context, name, phoneNumber, landLine)

            FL.d(TAG, "------------------------------------------------------------------------------")
            FL.d(
                TAG,
                "handleIncomingCall continueToHandleIncomingCall STARTED!: $pushedPhoneNumber  / $confirmationId / $bundle"
            )

            phoneCallConfirmation = PhoneCallConfirmation(confirmationId)

            // Replaces any listener previously set on the shared contact manager.
            ixrivikContactManager.contactCreatedListener = object :
                IxrivikContactManager.IxrivikContactCreatedListener {
                override fun onIxrivikContactCreationFinished(result: IxrivikContactManager.IxrivikContactCreationResult) {
                    FL.i(TAG, "Test Contact Creation Edit onIxrivikContactCreationFinished ${result.name}")
                    // Cancels the pending 5 s fallback. If the fallback has already fired, called
                    // blocks a second confirmation.
                    handlerConfirmCall.removeCallbacksAndMessages(null)
                    if (!called)
                        sendConfirmPhoneCall(result, pushDelayMillis, context)
                }
            }

            if (ixrivikContact.isValid()) {
                FL.i(TAG, "Test Contact Creation FROM continueToHandleIncomingCall")
                ixrivikContactManager.create(ixrivikContact)

                // In case ixrivik api is not responding for what ever reason, after 5 seconds we try call confirmation
                handlerConfirmCall.postDelayed(
                    {
                        sendConfirmPhoneCall(null, pushDelayMillis, context)
                        called = true
                    },
                    5 * 1000
                )
            } else {
                // An invalid contact is not created; confirmation is sent at once with no creation
                // result.
                sendConfirmPhoneCall(null, pushDelayMillis, context)
            }
        }
    }

    /**
     * Checks whether the push arrived too late for the call to still be available.
     */
    private fun isConfirmationTooLate(pushDelayMillis: Long): Boolean {
        // Strictly greater: a delay of exactly 30000 ms is not late.
        val isConfirmationTooLate = pushDelayMillis > INCOMING_CALL_PUSH_TOO_LATE
        if (isConfirmationTooLate) {
            Log.w(
                TAG,
                "DebugSam INCOMING_CALL push message is sent too late. Call is not available anymore: pushDelayMillis = $pushDelayMillis"
            )
            ixrivikAnalytics.logPhoneCallConfirmationTooLate(pushDelayMillis)
        }
        return isConfirmationTooLate
    }

    @Throws(JsonParseException::class, ValidationException::class)
    private fun getAndValidatePushedIncomingPhoneCallAddressable(
        context: Context,
        bundle: PersistableBundle
    ): PushedIncomingPhoneCallAddressable? {
        // Parsing and validation are delegated to the reader, which may throw the declared JSON or
        // validation exceptions.
        val pushedIncomingPhoneCallAddressableReader = PushedIncomingPhoneCallAddressableReader()
        return pushedIncomingPhoneCallAddressableReader.getPushedIncomingPhoneCallAddressable(context, bundle)
    }

    internal fun sendConfirmPhoneCall(
        ixrivikContactCreationResult: IxrivikContactManager.IxrivikContactCreationResult?,
        pushDelayMillis: Long,
        context: Context
    ) {
        // The status is currently always ALLOW.
        val dialConfirmation = decideDialConfirmation()
        phoneCallConfirmation?.let { phoneCallConfirmation ->
            phoneCallConfirmation.status = dialConfirmation

            // The up-to-API timing is logged only when a creation result exists, not on the
            // fallback or invalid-contact paths.
            ixrivikContactCreationResult?.let {
                FL.d(
                    TAG,
                    "handleIncomingCall sendConfirmPhoneCall: " + this.phoneCallConfirmation + " / Ixrivik Contract Creation Result: " + it
                )
                ixrivikAnalytics.logPhoneCallConfirmationUpToApiCall(
                    upToApiCallDurationLogger.end(),
                    dialConfirmation,
                    it,
                    pushDelayMillis
                )
            }
            try {
                // Results are observed on the main thread, so both callbacks run there.
                compositeDisposable.add(
                    settingsApiService.sendConfirmPhoneCall(phoneCallConfirmation)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            FL.d(TAG, "running handleIncomingCall sendConfirmPhoneCall onSuccess: ")

                            ixrivikAnalytics.logPhoneCallConfirmationTotal(totalDurationLogger.end(), success = true)

                            // Only non-SIP strategies start the running-call job after a
                            // successful confirmation.
                            if (capabilityPrefs.callStrategy != CallStrategy.SIP) {
                                runningCallJobService.startJob(context)
                                runningCallJobService.startJob(context)
                            }
                            notificationManager.cancel(Flags.incomingCallNotificationID)
                            wakeLockHandler.releaseWakeLock()

                        }, { t: Throwable ->
                            val notificationManager =
                                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            // The error path also cancels the notification tagged SIP_NOTIFICATION
                            // with id 2, then cancels the incoming-call one below.
                            notificationManager.cancel(IxrivikNotifications.NotificationActionType.SIP_NOTIFICATION, 2)

                            FL.d(TAG, "handleIncomingCall sendConfirmPhoneCall onError: " + t.message)

                            ixrivikAnalytics.logPhoneCallConfirmationTotal(totalDurationLogger.end(), success = false)

                            val sipManager = SIPManager.instance
                            if (sipManager != null) {
                                // Stops the vibration only if a SIP service instance exists.
                                sipManager.stopVibratingOldCode()
                            }

                            notificationManager.cancel(Flags.incomingCallNotificationID)
                            wakeLockHandler.releaseWakeLock()

                        })
                )
            } catch (e: Exception) {
                // Catches exceptions thrown while building or subscribing to the request, as
                // opposed to errors the request itself reports.
                FL.d(TAG, "handleIncomingCall sendConfirmPhoneCall onError: " + e.message)

                ixrivikAnalytics.logPhoneCallConfirmationTotal(totalDurationLogger.end(), success = false)

                wakeLockHandler.releaseWakeLock()
                notificationManager.cancel(Flags.incomingCallNotificationID)
            }
        }
    }

    private fun decideDialConfirmation(): PhoneCallConfirmation.DialConfirmation {
        return PhoneCallConfirmation.DialConfirmation.ALLOW
    }

    private fun createForegroundInfo(): ForegroundInfo {
        // Uses the same notification id that every cleanup path cancels, so cancelling it removes
        // the foreground notification.
        return ForegroundInfo(Flags.incomingCallNotificationID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
    }

    private fun createNotification(): Notification {
        val notificationBuilder = Notification.Builder(
            context,
            IxrivikNotifications.NotificationActionType.INCOMING_CALL
        )
            .setSmallIcon(R.drawable.app_logo_ixrivik_invisible_background)
            .setContentTitle(context.getString(R.string.incoming_call_handler_notif_title))
            .setOngoing(true)
            .setAutoCancel(true)
        // Notification channels exist only from API 26, so the channel is created and assigned
        // only there.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationBuilder.setChannelId(createNotificationChannel().id)
        }
        return notificationBuilder.build()
    }

    private fun createNotificationChannel(): NotificationChannel {
        // Creating a channel whose id already exists does not add a second channel, so calling
        // this on every run is harmless.
        val channel = NotificationChannel("channelId", "ChannelName", NotificationManager.IMPORTANCE_HIGH)
        notificationManager.createNotificationChannel(channel)
        return channel
    }
}
