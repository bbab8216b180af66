/*
 * Receives Firebase Cloud Messaging pushes, copies their string data into a Bundle and routes each
 * push by its IxrivikPushEvent. Incoming calls are validated and handed to a WorkManager worker.
 * Status and do-not-disturb pushes are parsed and re-broadcast, while chat, missed-call, voicemail
 * and alarm pushes go to the injected handlers. Call-ended, transfer and call-strategy pushes
 * update shared call state, preferences or the server, and their Rx subscriptions are kept in
 * compositeDisposable. The companion object fetches the FCM token into preferences and checks
 * Google Play Services availability for an activity.
 */
package com.ixrivik.android.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.bosphere.filelogger.FL
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParseException
import com.ixrivik.android.App
import com.ixrivik.android.R
import com.ixrivik.android.broadcastreceivers.BroadcastReceiverIxrivikPush
import com.ixrivik.android.enums.IxrivikPushEvent
import com.ixrivik.android.fragment.dialogs.DialogProvisioningData
import com.ixrivik.android.model.PushedIncomingPhoneCallAddressable
import com.ixrivik.android.model.dto.WaitForPhoneCallConfirmation
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.pushmessages.DoNotDisturbPushReaderAndValidator
import com.ixrivik.android.pushmessages.IncomingChatPushHandler
import com.ixrivik.android.pushmessages.IncomingPhoneCallPushHandler
import com.ixrivik.android.pushmessages.PhoneCallPushHandler
import com.ixrivik.android.pushmessages.PushedAddressableReader
import com.ixrivik.android.pushmessages.PushedIncomingPhoneCallAddressableReader
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.sip.SIPSession
import com.ixrivik.android.timer.IxrivikContactResetTimer
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.WakeLockHandler
import com.ixrivik.android.util.communication.IxrivikContactManager
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.logging.PushMessageLogger
import com.ixrivik.android.util.media.AlarmHandler
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.CallStrategy
import com.ixrivik.restclient.model.DoNotDisturb
import com.ixrivik.restclient.model.PresenceStatus
import com.ixrivik.restclient.validation.PresenceStatusValidator
import com.ixrivik.restclient.validation.ValidationException
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.Serializable

/**
 * The four handlers are taken as constructor parameters. The Koin-managed collaborators are
 * resolved lazily through inject() on first access, so nothing is looked up until a push needs it.
 */
class FCMService(
    private val phoneCallPushHandler: PhoneCallPushHandler,
    private val chatPushHandler: IncomingChatPushHandler,
    private val alarmHandler: AlarmHandler,
    private val exceptionHandler: ExceptionHandler
) : FirebaseMessagingService(), BroadcastReceiverIxrivikPush.FcmBroadcastSender, KoinComponent {

    /**
     * Android creates services through a no-argument constructor, so this one supplies fresh
     * handler instances to the primary constructor.
     */
    constructor() : this(
        PhoneCallPushHandler(),
        IncomingChatPushHandler(),
        AlarmHandler(),
        ExceptionHandler()
    )

    private val ixrivikContactManager : IxrivikContactManager by inject()
    private val ixrivikContactResetTimer : IxrivikContactResetTimer by inject()
    val settingsApiService : SettingsApiService by inject()


    val prefs : IxrivikPreferences by inject()
    val me : Me by inject()
    val pushMessageLogger : PushMessageLogger by inject()
    val capabilityPrefs : CapabilityPrefs by inject()
    val addressableApiService : AddressableApiService by inject()
    val callScreenHandler : CallScreenHandler by inject()
    /**
     * Collects the subscriptions from transfer and call-strategy handling, and is also passed to
     * the chat handler.
     */
    protected val compositeDisposable = CompositeDisposable()
    val wakeLockHandler: WakeLockHandler by inject()


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            // A failure to set up file logging is only printed, so the push is still processed.
            App.initialisationOfTheLogToFileLogic(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val data = remoteMessage.getData()
        // FCM data is a String-to-String map, so every value in this bundle is a String. Later
        // readers must parse numbers or booleans themselves.
        val bundle = convertToBundle(data)

        FL.d(
            TAG,
            "++++++++++handleIncomingCall onMessageReceived called: " + bundle.toString() + " / PRIORITY: " + remoteMessage.priority + " / " + remoteMessage.originalPriority
        )

        // Pushes that are not Ixrivik events are handled only when they carry a notification
        // payload; data-only foreign pushes are dropped.
        val ixrivikPushEvent = IxrivikPushEvent.getFrom(bundle)

        if (ixrivikPushEvent != IxrivikPushEvent.NO_IXRIVIK_PUSH_EVENT) {
            // The logger's Info is created before the event is handled; the incoming-call path
            // takes its push delay and receive time from it.
            handleIxrivikPushEvent(
                    bundle,
                    ixrivikPushEvent,
                    pushMessageLogger.onReceivedIxrivikPush(remoteMessage, ixrivikPushEvent, bundle)
            )

        } else {
            val notification: RemoteMessage.Notification? = remoteMessage.notification
            if (notification == null) {
                Log.w(TAG, "Push 'notification' is missing")
                return
            }

            pushMessageLogger.onReceivedOtherPushEvent(remoteMessage, ixrivikPushEvent, notification)
            // Only the notification body is logged; nothing else is done with such pushes.
            handleOtherPushEvents(notification)
        }
    }

    private fun convertToBundle(data: Map<String, String>): Bundle {
        // Each map entry becomes one string extra under the same key; an empty map gives an empty
        // bundle.
        val bundle: Bundle = Bundle()
        for ((key, value) in data.entries) {
            bundle.putString(key, value)
        }
        return bundle
    }


    private fun handleIxrivikPushEvent(
        bundle: Bundle,
        ixrivikPushEvent: IxrivikPushEvent,
        pushMessageInfo: PushMessageLogger.Info?) {
        FL.d(TAG, "handleIxrivikPushEvent called: " + ixrivikPushEvent.name)
        try {
            // Only JsonParseException and ValidationException are caught below; any other
            // exception from a branch propagates out of onMessageReceived.
            when (ixrivikPushEvent) {
                IxrivikPushEvent.INCOMING_CALL -> {
                    // The wake lock is taken before the call is processed so the device stays
                    // awake until the worker runs; a push that cannot be read gives it back.
                    wakeLockHandler.aquireWakeLock()
                    try { handleIncomingCallPush(bundle, pushMessageInfo) } catch (e: Exception) { wakeLockHandler.releaseWakeLock(); throw e }
                }

                IxrivikPushEvent.USER_STATUS -> handleUserStatusPush(
                    bundle,
                    ixrivikPushEvent
                )

                IxrivikPushEvent.DND -> handleDndPush(bundle, ixrivikPushEvent)
                // The service is passed twice: once as the Context and once as the
                // FcmBroadcastSender the chat handler uses to send its broadcast.
                IxrivikPushEvent.CHAT -> chatPushHandler.handleIncomingChat(
                    this,
                    bundle,
                    ixrivikPushEvent,
                    this,
                    compositeDisposable
                )

                IxrivikPushEvent.MISSED_CALL -> phoneCallPushHandler.handleMissedCall(
                    this,
                    bundle
                )

                IxrivikPushEvent.VOICEMAIL -> phoneCallPushHandler.handleVoicemail(
                    this,
                    bundle
                )

                IxrivikPushEvent.ALARM -> alarmHandler.startAlarm(this, bundle)

                IxrivikPushEvent.CALL_ENDED -> handleCallEndedPush()

                IxrivikPushEvent.CALL_TRANSFERRED -> handleCallTransferedPush(bundle)

                IxrivikPushEvent.CALL_STRATEGY -> handleCallStrategyChange(bundle)

                IxrivikPushEvent.NO_IXRIVIK_PUSH_EVENT -> {}
                else -> {}
            }
        } catch (e: JsonParseException) {
            exceptionHandler.logAndReport(e)
            FL.d(TAG, "handleIxrivikPushEvent Error: " + e.message)
        } catch (e: ValidationException) {
            exceptionHandler.logAndReport(e)
            FL.d(TAG, "handleIxrivikPushEvent Error: " + e.message)
        }
    }

    private fun handleCallTransferedPush(bundle: Bundle) {
        FL.d(TAG, "handleCallTransferedPush handleIxrivikPushEvent called! CALL_TRANSFERED")
        // oldCallId identifies the existing call; newCallId, when present, is the ID its caller
        // data is re-keyed to. Without oldCallId the whole push is ignored.
        val oldCallID: String? = bundle.getString("oldCallId")
        val newCallID: String? = bundle.getString("newCallId")
        val pushedAddressable = PushedAddressableReader().getPushedAddressable(bundle)
        if (oldCallID != null) {
            // A pushed name containing "_conference_" marks a conference. The call shows the
            // localized conference label, and the matching SIP session, when the SIPManager and
            // the session exist, is flagged as conference host.
            if (pushedAddressable.name.contains("_conference_")) {
                callScreenHandler.addCallerIDData(
                    oldCallID,
                    CallScreenHandler.TypeValue.NAME,
                    getString(R.string.conference)
                )
                val sipManager = SIPManager.instance
                var session: SIPSession? = null
                if (sipManager != null) {
                    session = sipManager.getSessionByCallId(oldCallID)
                }
                if (session != null) {
                    session.isIxrivikConferenceHost = true
                }
            } else {
                callScreenHandler.addCallerIDData(
                    oldCallID,
                    CallScreenHandler.TypeValue.NAME,
                    pushedAddressable.name
                )
            }
            // The full Addressable is fetched asynchronously and delivered on the main thread. It
            // is stored under oldCallID before setCorrectIDForHashmaps is called, and a second
            // UPDATE_CALLS broadcast then refreshes the calls. On an error only the ID change is
            // applied.
            compositeDisposable.add(
                addressableApiService.getAddressable(pushedAddressable.oid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { addressable: Addressable ->
                            callScreenHandler.addCallerIDData(
                                oldCallID,
                                CallScreenHandler.TypeValue.ADDRESSABLE,
                                addressable
                            )
                            if (newCallID != null) {
                                callScreenHandler.setCorrectIDForHashmaps(oldCallID, newCallID)
                            }
                            LocalBroadcastManager.getInstance(this@FCMService).sendBroadcast(
                                Intent(Flags.UPDATE_CALLS)
                            )
                        })
                    { throwable: Throwable? ->
                        if (newCallID != null) {
                            callScreenHandler.setCorrectIDForHashmaps(oldCallID, newCallID)
                        }
                    }
            )
            // Sent right away, before the fetch finishes, so the name set above is shown without
            // waiting for the network.
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(Flags.UPDATE_CALLS))
        }
    }

    private fun handleCallEndedPush() {
        FL.d(TAG, "Test Contact handleCallEndedPush handleIxrivikPushEvent called! CALL_ENDED")
        // Stops the reset timer before resetting the contact manager.
        ixrivikContactResetTimer.stop()
        ixrivikContactManager.reset()
    }

    private fun handleIncomingCallPush(
        bundle: Bundle,
        pushMessageInfo: PushMessageLogger.Info?) {
        FL.d(TAG, "SIP handleIncomingCall handleIxrivikPushEvent called! INCOMING_CALL")

        // The reader works on a PersistableBundle, so the string extras are copied into one first.
        val bundleP: PersistableBundle = bundleToPersistableBundle(bundle)
        // The !! throws if the logger returned null; that NullPointerException is outside the
        // JsonParseException/ValidationException catches and escapes onMessageReceived, after the
        // wake lock was given back.
        bundleP.putLong("pushDelayInMillis", pushMessageInfo!!.pushDelayInMillis)
        // Both timing values go into the PersistableBundle for the reader and into the worker's
        // Data. A missing receive time falls back to the current time.
        bundleP.putLong("pushReceivedTime",  pushMessageInfo.pushReceivedTime ?: System.currentTimeMillis())
        val b: Data.Builder = Data.Builder()
        b.putLong("pushDelayInMillis", pushMessageInfo.pushDelayInMillis)
        b.putLong("pushReceivedTime",  pushMessageInfo.pushReceivedTime ?: System.currentTimeMillis())



        // capabilityPrefs.useNewPush chooses which reader parses and validates the push; that flag
        // also chooses how the landline is derived below.
        val pushedIncomingCallAddressable : PushedIncomingPhoneCallAddressable =
            if (capabilityPrefs.useNewPush) {
                // Capabilities check - use new push logic from 7.4.3
                getAndValidatePushedIncomingPhoneCallAddressable(this, bundleP)
            } else {
                // Capabilities check - uses OLD PUSH logic < 7.4.3
                getAndValidatePushedIncomingPhoneCallAddressableLegacy(this, bundleP)
            }

        // The call ID is stored in preferences before the worker is enqueued.
        prefs.SIPcallerId = pushedIncomingCallAddressable.callID

        var landline: String? = null

        if (capabilityPrefs.useNewPush) {
            FL.i(TAG, "Capabilities check - uses NEW PUSH logic 7.4.3")

            // With the new push format the landline is the phone line's name, and it stays null
            // when the push has no phone line.
            pushedIncomingCallAddressable.phoneLine?.let {
                landline = it.name
            }

        } else {
            FL.i(TAG, "Capabilities check - uses OLD PUSH logic < 7.4.3")

            // Legacy, non-twin pushes: the landline is the local addressable's name, cleared when
            // it equals the user's name. Because a null user name is compared as "", an empty
            // local name is also cleared.
            if (!pushedIncomingCallAddressable.confirmationId.contains("_twin_")) {
                landline = pushedIncomingCallAddressable.localAddressable.name
                if (landline!= null && landline!!.contentEquals(me.name ?: "")) {
                    landline = null
                }
            } else {
                // Legacy twin pushes: for example, if the remote name is "A" and me.name is "A",
                // remote and local are swapped and the landline stays "A". If me.name is "B", the
                // landline becomes the local name instead. If me.name is null, the remote name is
                // kept.
                landline = pushedIncomingCallAddressable.remoteAddressable.name
                val myName = me.name

                if (myName != null) {
                    if (landline != null) {
                        // the remote addressable is this user: swap remote and local
                        if (landline!!.contentEquals(myName)) {
                            val tempAddressable = pushedIncomingCallAddressable.remoteAddressable
                            pushedIncomingCallAddressable.remoteAddressable = pushedIncomingCallAddressable.localAddressable
                            pushedIncomingCallAddressable.localAddressable = tempAddressable
                        } else {
                            landline = pushedIncomingCallAddressable.localAddressable.name
                        }
                    } else {
                        landline = pushedIncomingCallAddressable.localAddressable.name
                    }
                }
                // An empty landline from the twin branch is treated the same as no landline.
                if (landline == null || landline!!.length == 0) {
                    landline = null
                }
            }
        }


        // The "landline" key is only written when a value exists, so the worker sees it as absent
        // otherwise.
        if (landline != null) {
            b.putString("landline", landline)
        }
        b.putString("name", pushedIncomingCallAddressable.getName())
        b.putString("number", pushedIncomingCallAddressable.phoneNumber.number)
        b.putString("confID", pushedIncomingCallAddressable.confirmationId)
        b.putString("callType", pushedIncomingCallAddressable.callType.name)
        // personalLine arrives as a string in FCM data, so it is parsed with toBoolean ("true" in
        // any case gives true, anything else gives false); a push without it is a personal line,
        // as the worker reads it. The fallback only runs if that throws.
        try {
            b.putBoolean("personalLine", bundle.getString("personalLine")?.toBoolean() ?: true)
        } catch (e: Exception) {
            b.putBoolean("personalLine", bundle.getBoolean("personalLine"))
        }
        // A one-time request with no constraints is built. The call data reaches
        // IncomingPhoneCallPushHandler only through this Data.
        val i: OneTimeWorkRequest = OneTimeWorkRequest.Builder(
            IncomingPhoneCallPushHandler::class.java
        ).setInputData(b.build()).build()
        WorkManager.getInstance(this)
            .beginWith(i)
            .enqueue()
    }

    private fun getAndValidatePushedIncomingPhoneCallAddressableLegacy(
        context: Context,
        bundle: PersistableBundle
    ): PushedIncomingPhoneCallAddressable {
        return PushedIncomingPhoneCallAddressableReader().getPushedIncomingPhoneCallAddressableLegacy(
            context, bundle
        )
    }

    private fun getAndValidatePushedIncomingPhoneCallAddressable(
        context: Context,
        bundle: PersistableBundle
    ): PushedIncomingPhoneCallAddressable {
        return PushedIncomingPhoneCallAddressableReader().getPushedIncomingPhoneCallAddressable(
            context, bundle
        )
    }

    /**
     * Copies Int, String, Boolean, array and nested Bundle values, converting nested bundles
     * recursively. Values of any other type are skipped.
     */
    fun bundleToPersistableBundle(bundle: Bundle): PersistableBundle {
        val keys = bundle.keySet()
        val persistableBundle = PersistableBundle()
        for (key in keys) {
            val value = bundle[key]
            if (value is Int) {
                persistableBundle.putInt(key, value)
            } else if (value is String) {
                persistableBundle.putString(key, value)
            } else if (value is Boolean) {
                persistableBundle.putBoolean(key, value)
            } else if (value is Array<*>) {
                // The array is written as a String array.
                persistableBundle.putStringArray(key, value as Array<String>)
            } else if (value is Bundle) {
                persistableBundle.putPersistableBundle(key, bundleToPersistableBundle(value))
            }
        }
        return persistableBundle
    }

    private fun handleCallStrategyChange(bundle: Bundle) {
        // The previous strategy is captured before it is overwritten, so the saved non-SIP
        // confirmation value is only taken on a real switch into SIP.
        val wasSipStrategy = capabilityPrefs.callStrategy == CallStrategy.SIP
        if (bundle.containsKey("callStrategy")) {
            // Maps the pushed name to a CallStrategy; for example "callBack" becomes
            // FORCED_ON_PBX. An unknown value or a missing key leaves the stored strategy
            // unchanged.
            when (bundle.getString("callStrategy")) {
                "callThrough" -> capabilityPrefs.callStrategy = CallStrategy.THROUGH_IXRIVIK
                "direct" -> capabilityPrefs.callStrategy = CallStrategy.DIRECT
                "callBack" -> capabilityPrefs.callStrategy = CallStrategy.FORCED_ON_PBX
                "sip" -> capabilityPrefs.callStrategy = CallStrategy.SIP
                else -> {}
            }
        }

        // Switching to the SIP strategy on a server that still needs the wait-for-call PUT: the
        // current confirmation setting is saved as the non-SIP value first, when the strategy was
        // not already SIP, so it can be restored later, before confirmation is forced on.
        if(!capabilityPrefs.canRemoveWaitForCallSipPUT  && capabilityPrefs.callStrategy == CallStrategy.SIP){
            // Without this check, a repeated SIP push would overwrite the saved value with the
            // already-forced confirmation value.
            if (!wasSipStrategy) {
                me.nonSIPCallConfirmationValue = me.isCallConfirmationActivated
            }
            val waitForCallConfirmation = WaitForPhoneCallConfirmation(true)

            FL.i("SettingsViewModel", "WaitForCallConfirmation PUT handleCallStrategyChange")
            // The local flag is set only after the server accepts the PUT. An error is ignored and
            // leaves the flag as it was.
            compositeDisposable.add(
                    settingsApiService.putWaitForCallConfirmation(waitForCallConfirmation)
                            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                                me.isCallConfirmationActivated = waitForCallConfirmation.shouldWaitForConfirmation
                            }) { })
        }

    }

    private fun handleUserStatusPush(bundle: Bundle, ixrivikPushEvent: IxrivikPushEvent) {
        val presenceStatusJsonString = bundle.getString("phoneLineStatus")
        // Throws JsonParseException on malformed JSON and ValidationException from the validator;
        // both are caught in handleIxrivikPushEvent, so no broadcast is sent.
        val presenceStatus = PresenceStatus.fromJson(presenceStatusJsonString)

        val presenceStatusValidator = PresenceStatusValidator()
        presenceStatusValidator.validate((presenceStatus))

        val ixrivikPushExtrasKey =
            BroadcastReceiverIxrivikPush.IxrivikPushExtrasKey.USER_STATUS
        // The validated PresenceStatus is converted to a user status and broadcast under the
        // USER_STATUS key.
        val userStatus = presenceStatus.toUserStatus()
        sendBroadcast(ixrivikPushEvent, ixrivikPushExtrasKey, userStatus)
    }


    private fun handleDndPush(bundle: Bundle, ixrivikPushEvent: IxrivikPushEvent) {
        // The reader parses and validates the push in one step; its exceptions are handled by the
        // caller.
        val doNotDisturb : DoNotDisturb = DoNotDisturbPushReaderAndValidator().readAndValidatePushMessage(bundle)

        val ixrivikPushExtrasKey : BroadcastReceiverIxrivikPush.IxrivikPushExtrasKey = BroadcastReceiverIxrivikPush.IxrivikPushExtrasKey.DO_NOT_DISTURB
        sendBroadcast(ixrivikPushEvent, ixrivikPushExtrasKey, doNotDisturb)
    }

    /**
     * Sends broadcast indicating the Ixrivik Push Event happened.
     */


    override fun sendBroadcast(
        ixrivikPushBroadcastAction: IxrivikPushEvent,
        ixrivikPushExtrasKey: BroadcastReceiverIxrivikPush.IxrivikPushExtrasKey,
        extra: Serializable
    ) {

        val intent: Intent = Intent()
        intent.setAction(ixrivikPushBroadcastAction.action)

        val bundle: Bundle = Bundle()
        bundle.putSerializable(ixrivikPushExtrasKey.toString(), extra)

        intent.putExtras(bundle)

        sendBroadcast(intent)
    }


    private fun handleOtherPushEvents(notification: RemoteMessage.Notification) {
        Log.d(TAG, "Notification received: " + notification.body)
    }

    /**
     * Only logs the deletion; no sync is started from here.
     */
    override fun onDeletedMessages() {
        super.onDeletedMessages()
        Log.w(
            TAG,
            ">100 messages received (probably mostly delayed), so these are deleted: perform a full sync with your app server!"
        )
    }

    /**
     * Stores the new token and sets the refreshed flag, the same two values createFCMToken writes.
     */
    override fun onNewToken(s: String) {
        super.onNewToken(s)
        FL.d(TAG, "handleIncomingCall Refreshed token")
        prefs.fcmToken = s
        prefs.isFcmTokenRefreshed = true
    }


    companion object {
        val TAG = Log.getTag(FCMService::class.java, Log.Cat.PUSH)
        /**
         * Passed as the request code of the Play Services error dialog.
         */
        private var PLAY_SERVICES_RESOLUTION_REQUEST = 9000

        /**
         * Wraps the asynchronous token task in a Single. Both emissions are skipped when the
         * subscriber has already disposed.
         */
        fun createFCMToken(prefs: IxrivikPreferences): Single<String> {
            return Single.create<String> {
                val firebaseInstance = FirebaseMessaging.getInstance()

                firebaseInstance.token.addOnCompleteListener { task ->
                    var exception: Exception? = null
                    try {
                        if (!task.isSuccessful) {
                            // A failed task is only logged here; reading task.result on a failed
                            // task throws, and the catch below turns that into the error.
                            FL.e(TAG, "Error trying to generate FCM Token: " + task.exception?.message)
                        }

                        val token = task.result
                        if (token != null) {
                            FL.d(TAG, "FCM Token Generated")
                            // The token is saved and flagged before it is emitted, so subscribers
                            // can read it from prefs.
                            prefs.fcmToken=(token)
                            prefs.isFcmTokenRefreshed = true

                            if (!it.isDisposed) {
                                it.onSuccess(token)
                            }

                        } else {
                            FL.e(TAG, "Error trying to generate FCM Token: $token")
                            exception = IllegalStateException("Error trying to generate FCM Token: $token")
                        }

                    } catch (e: Exception) {
                        exception = e
                    }

                    // A null token, or any exception thrown while reading or storing the token, is
                    // emitted as a RetrofitException.
                    if (exception != null) {
                        if (!it.isDisposed) {
                            it.onError(RetrofitException(exception))
                        }
                    }
                }
            }
        }

        /**
         * Check the device to make sure it has the Google Play Services APK. If
         * it does not, display a dialog that allows users to download the APK from
         * the Google Play Store or enable it in the device's system settings.
         */
        fun checkPlayServices(context: FragmentActivity): Boolean {
            // Returns true only when the availability check reports SUCCESS; both non-success
            // cases return false.
            val googleAPI = GoogleApiAvailability.getInstance()
            val resultCode = googleAPI.isGooglePlayServicesAvailable(context as Context)
            if (resultCode != ConnectionResult.SUCCESS) {
                // The resolution dialog is only shown for an error the user can resolve, and only
                // while the activity is not destroyed. Other errors are just logged.
                if (googleAPI.isUserResolvableError(resultCode)) {
                    if (!context.isDestroyed) {
                        googleAPI.getErrorDialog(
                            context,
                            resultCode,
                            PLAY_SERVICES_RESOLUTION_REQUEST
                        )?.show()
                    }
                } else {
                    Log.i(
                        DialogProvisioningData.TAG,
                        "This device is not supported."
                    )
                }
                return false
            }
            return true
        }
    }
}
