/*
 * Validates a contact's phone number and the device state, then places an outgoing call using the
 * call strategy stored in capability prefs: a server callback, a call-through where the server
 * returns a number to dial, a direct GSM dial, or a SIP VoIP call. execute runs the checks and
 * stores addressableToCall and messageListener, which later callbacks read.
 * showDialPhoneNumberDialogIfpermissionAccepted asks for call permission and may show a countdown
 * number picker, then startDialRequest branches on the strategy. GSM paths go through startDial,
 * which can create a contact first, then checkWhatNrToCallWith picks a SIM slot and
 * createCallingIntent fires ACTION_CALL. Helpers also pull phone numbers out of text and map
 * telecom types to icon resources.
 */
package com.ixrivik.android.util.communication

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telecom.TelecomManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.SpannableString

import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.activity.IncomingCallActivity
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.dialer.CallAudioHandler
import com.ixrivik.android.dialer.CallManager
import com.ixrivik.android.enums.PermissionInfo
import com.ixrivik.android.fragment.dialogs.BaseDialogFragmentTimedSelector
import com.ixrivik.android.fragment.dialogs.Dialog3Buttons
import com.ixrivik.android.fragment.dialogs.DialogDialPhoneNumberCountDown
import com.ixrivik.android.fragment.dialogs.DialogError
import com.ixrivik.android.fragment.dialogs.DialogShowNeedPermission
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.interfaces.TransferLineCallback
import com.ixrivik.android.model.AddressableToCall
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.model.IxrivikContact
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.server.service.PhoneApiService
import com.ixrivik.android.service.RunningCallJobService
import com.ixrivik.android.sip.SIPLoginHandler
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.PermissionRequester
import com.ixrivik.android.util.SpeechHandler
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.systemservicewrappers.TelephonyManagerWrapper
import com.ixrivik.android.view.snackbar.Snackbar
import com.ixrivik.android.voip.NewCallResult
import com.ixrivik.android.wrapper.StandardCharsets
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.CallStrategy
import com.ixrivik.restclient.model.TelecomAddress.TelecomType

import io.michaelrocks.libphonenumber.android.PhoneNumberMatch
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.UUID

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

// Has methods for initiating calls on the different types (direct, through, back, SIP)
class IxrivikDialerManager(private val context: Context) : KoinComponent {

    /**
     * Every dependency is resolved lazily through Koin on first access, so none is looked up until
     * a call path reads it.
     */
    val prefs: IxrivikPreferences by inject()
    val callScreenHandler by inject<CallScreenHandler>()
    val runningCallJobService by inject<RunningCallJobService>()
    val permissionRequester by inject<PermissionRequester>()
    val telephonyManagerWrapper by inject<TelephonyManagerWrapper>()
    val ixrivikContactManager by inject<IxrivikContactManager>()

    val capabilityPrefs by inject<CapabilityPrefs>()
    val analytics by inject<IxrivikAnalytics>()
    val phoneApiService by inject<PhoneApiService>()
    val addressableApiService by inject<AddressableApiService>()
    val callManager by inject<CallManager>()

    val speechHandler: SpeechHandler by inject()
    private val callAudioHandler: CallAudioHandler by inject()

    /**
     * Read later by showDialPhoneNumberDialog (unwrapped with !!), initiateVoIPCall and
     * createIxrivikContact, so those paths depend on execute having stored it first.
     */
    var addressableToCall: AddressableToCall? = null  // set in execute()
    /**
     * Holds the most recent countdown dialog; it is only assigned when the number list was
     * generated from the full addressable.
     */
    var dialogPhone: DialogDialPhoneNumberCountDown? = null
    /**
     * Set in execute; used for the processing snackbar and for REST error dialogs, where the error
     * paths unwrap it with !!.
     */
    private var messageListener: MessageListener? = null
    /**
     * Collects the server subscriptions started by initiateCallBack and initiateCallThrough.
     */
    protected val compositeDisposable = CompositeDisposable()

    // Extra keys that various dialers read to select the SIM slot
    private val simSlotName: Array<String> = arrayOf("extra_asus_dial_use_dualsim",
            "com.android.phone.extra.slot",
            "slot",
            "simslot",
            "sim_slot",
            "subscription",
            "Subscription",
            "phone",
            "com.android.phone.DialingMode",
            "simSlot",
            "slot_id",
            "simId",
            "simnum",
            "phone_type",
            "slotId",
            "slotIdx")

    /**
     * Shared by Log and FL file logging; EXCEPTION_HANDLER reports under the same tag.
     */
    internal val TAG = Log.getTag(IxrivikDialerManager::class.java, Log.Cat.PHONE)
    private val EXCEPTION_HANDLER = ExceptionHandler(TAG)


    /**
     * With DIRECT the check passes without reading prefs; for any other strategy it depends on
     * prefs.hasRegisteredPhoneNumber(). Example: THROUGH_IXRIVIK with no registered number gives
     * false.
     */
    private val isPhoneRegistered get() = capabilityPrefs.callStrategy == CallStrategy.DIRECT || prefs.hasRegisteredPhoneNumber()

    /**
     * Entry point. Checks run in order and the first failure shows its error dialog and stops: no
     * primary number, invalid number, no SIM, unregistered phone. The SIM and registration checks
     * are skipped for SIP. A null activity returns before any state is stored.
     */
    fun execute(addressableToCall: AddressableToCall, activity: FragmentActivity?, messageListener: MessageListener) {

        if (activity == null) return
        // Must be stored before any dialog or callback runs, because later steps read this field
        // rather than a parameter.
        this.addressableToCall = addressableToCall //needed when creating the Ixrivik contact

        this.messageListener = messageListener
        Log.v(TAG, "execute phonecall: $addressableToCall")
        val addressable = addressableToCall.addressable
        val existingPhoneNumber = addressableToCall.primaryPhoneNumber

        if (!addressableToCall.hasPrimaryPhoneNumber()) {
            showNoPhoneNumberFoundDialog(activity, addressable)
            return
        }

        if (!existingPhoneNumber.isValid()) {
            showInvalidPhoneNumberDialog(activity, existingPhoneNumber)
            return
        }
        //For Direct call and SIP there is no need for a registered phone
        if (!telephonyManagerWrapper.isSimCardPresent() && capabilityPrefs.callStrategy != CallStrategy.SIP) {
            showNoSimFoundDialog(activity)
            return
        }
        // Example: DIRECT with a SIM present passes because isPhoneRegistered is true;
        // THROUGH_IXRIVIK without a registered number stops here.
        if (!isPhoneRegistered && capabilityPrefs.callStrategy != CallStrategy.SIP) {
            showNoPhoneRegisteredDialog(activity)
            return
        }

        showDialPhoneNumberDialogIfpermissionAccepted(activity)
    }

    /**
     * FORCED_ON_PBX skips the permission request because that strategy only sends a server request
     * (initiateCallBack) and starts no local call. Other strategies request the CALL permission
     * set. A denial or a "do not ask again" both show the need-permission dialog, and nothing is
     * dialed.
     */
    private fun showDialPhoneNumberDialogIfpermissionAccepted(activity: FragmentActivity) {
        if (capabilityPrefs.callStrategy == CallStrategy.FORCED_ON_PBX)
            showDialPhoneNumberDialog(activity)
        else {
            val permissionInfo = PermissionInfo.CALL
            permissionRequester.requestPermissionsAndCallbackIfAllGranted(
                    activity,
                    object : PermissionRequester.PermissionRequestListener {
                        override fun allPermissionsGranted() {
                            showDialPhoneNumberDialog(activity);
                        }

                        override fun notAllPermissionsGranted() {
                            showCallPermissionDeniedDialog();
                        }

                        override fun anyPermissionDeniedAndDoNotAskAgain() {
                            showCallPermissionDeniedDialog();
                        }

                        private fun showCallPermissionDeniedDialog() {
                            DialogShowNeedPermission.newInstance(activity, permissionInfo).show(activity)
                        }
                    },
                    permissionInfo)
        }
    }

    /**
     * Expects addressableToCall to be set. When the numbers came from the full addressable, a
     * countdown dialog lets the user choose one. When the countdown finishes, the chosen item is
     * cast to PhoneNumber and dialed, and a cancel dials nothing. Otherwise the primary number is
     * dialed at once.
     */
    private fun showDialPhoneNumberDialog(activity: FragmentActivity) {
        if (addressableToCall!!.hasPhoneNumbersGeneratedFromFullAddressable()) {
            dialogPhone = DialogDialPhoneNumberCountDown
                    .newInstance(addressableToCall!!, speechHandler)
            dialogPhone
                    ?.setDialListener(object : BaseDialogFragmentTimedSelector.DialListener {
                        override fun onDialCountDownFinished(chosen: Any) {
                            startDialRequest(activity, chosen as PhoneNumber)
                        }

                        override fun onDialCountDownCancelled() {
                            //Do nothing, dialog is cancelled
                        }

                        // Only MainActivity's speech handler is told about the dismissal; other
                        // activities get no notification.
                        override fun onDismiss() {
                            if (activity is MainActivity)
                                activity.speechHandler.onDialogDismiss()
                        }
                    })
                    ?.show(activity)
        } else {
            startDialRequest(activity, addressableToCall!!.primaryPhoneNumber)
        }
    }

    /**
     * Public, so it can be reached without execute; in that case addressableToCall may be null,
     * which the SIP path turns into a dial-failed dialog. The number is mutated in place by
     * removeOptionalCharacters before anything reads it, so the caller ID, the server request and
     * the tel URI all use the stripped form. The snackbar appears only if a listener is set.
     */
    fun startDialRequest(activity: FragmentActivity, chosenPhoneNumber: PhoneNumber) {
        FL.i(TAG, "IxrivikDialerManager chosenPhoneNumber - $chosenPhoneNumber / call strategy " + capabilityPrefs.callStrategy)
        chosenPhoneNumber.removeOptionalCharacters()
        Log.v(TAG, "removeOptionalCharacters - $chosenPhoneNumber")
        if (messageListener != null) {
            Snackbar().make(context, messageListener!!, R.string.processing_dial_request, -1).show()
        }
        val myCallerID = chosenPhoneNumber.number
        // Records the number as caller ID data under key "0" before any strategy runs.
        callScreenHandler.addCallerIDData("0", CallScreenHandler.TypeValue.NUMBER, myCallerID)

        // Analytics are logged right after the call is initiated. For the asynchronous server
        // paths, the event is logged even if the request later fails. Strategies not listed do
        // nothing.
        when (capabilityPrefs.callStrategy) {
            CallStrategy.FORCED_ON_PBX -> {
                initiateCallBack(chosenPhoneNumber)
                analytics.logEvent(AnalyticsEvent.PHONE_CALL_BACK)
            }
            CallStrategy.THROUGH_IXRIVIK -> {
                initiateCallThrough(activity, chosenPhoneNumber)
                analytics.logEvent(AnalyticsEvent.PHONE_CALL_THROUGH)
            }
            CallStrategy.DIRECT -> {
                startDial(activity, chosenPhoneNumber, false)
                analytics.logEvent(AnalyticsEvent.PHONE_CALL_DIRECT)
            }
            CallStrategy.SIP -> {
                initiateVoIPCall(activity, chosenPhoneNumber)
                analytics.logEvent(AnalyticsEvent.VOIP_CALL_OUTGOING_STARTED)
            }
            else -> {
            }
        }
    }

    /**
     * Asks the server to call this phone back, and success needs no local action. Errors are
     * observed on the main thread, converted to RetrofitException, and routed through
     * showCallInitiationFailed with the call-back message.
     */
    private fun initiateCallBack(chosenPhoneNumber: PhoneNumber) {
        compositeDisposable.add(phoneApiService.callBackDialer(chosenPhoneNumber.number)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {}, //nothing to do on success
                        { t: Throwable ->
                            val msg = context.getString(R.string.error_message_call_back)
                            showCallInitiationFailed(t.asRetrofitException(), msg)
                        }
                ))
    }

    /**
     * Checks canAddCall before contacting the server, so a phone that cannot add a call gets the
     * error without a server request. A null callService skips the check. On success the server
     * returns the number to dial, and it is passed to startDial with callThrough = true, which
     * makes SIM selection automatic instead of asking the user.
     */
    private fun initiateCallThrough(activity: FragmentActivity, chosenPhoneNumber: PhoneNumber) {
        // A new GSM call can only be started if the phone can add a call
        val callService = callManager.callService
        if (callService != null && !callService.canAddCall()) {
            showErrorCanAddCallFalse(activity)
            return
        }
        compositeDisposable.add(phoneApiService.callThroughDialer(chosenPhoneNumber.number)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { callThroughPhoneNumber: PhoneNumber ->//the dial with the returned nr
                            FL.i(TAG, "IxrivikDialerManager initiateCallThrough - Success")
                            // startDial has to run on the UI thread
                            activity.runOnUiThread { startDial(activity, callThroughPhoneNumber, true); }
                        },
                        { e ->
                            FL.i(TAG, "IxrivikDialerManager initiateCallThrough - Error: ${e.message}")
                            val msg = context.getString(R.string.error_message_call_through)
                            showCallInitiationFailed(e.asRetrofitException(), msg)
                        }
                ))
    }

    /**
     * canAddCall is checked again here, because this is also reached after the call-through
     * network round trip. For any strategy other than DIRECT, a contact for the number is created
     * first and dialing continues in the creation listener; DIRECT goes straight to SIM selection.
     * The try covers only code that runs before this method returns, such as URL encoding and
     * startActivity.
     */
    fun startDial(activity: FragmentActivity, dialThisPhoneNumber: PhoneNumber, callThrough: Boolean) {
        try {
            val callService = callManager.callService
            if (callService != null && !callService.canAddCall()) {
                FL.i(TAG, "IxrivikDialerManager startDial - Error: canAddCall == false")
                showErrorCanAddCallFalse(activity)
            } else if (capabilityPrefs.callStrategy != CallStrategy.DIRECT) {
                FL.i(TAG, "IxrivikDialerManager running Test Contact Creation startDial")
                // The listener is assigned on the shared contact manager before create is called,
                // replacing any earlier listener, so it is in place when creation finishes.
                ixrivikContactManager.contactCreatedListener = object : IxrivikContactManager.IxrivikContactCreatedListener {
                    override fun onIxrivikContactCreationFinished(result: IxrivikContactManager.IxrivikContactCreationResult) {
                        FL.i(TAG, "Test Contact Creation Edit onIxrivikContactCreationFinished ${result.name}")
                        checkWhatNrToCallWith(activity, callThrough, dialThisPhoneNumber)
                    }
                }
                createIxrivikContact(activity, dialThisPhoneNumber)
            } else {
                checkWhatNrToCallWith(activity, callThrough, dialThisPhoneNumber)
            }
        } catch (e: UnsupportedEncodingException) {
            FL.i(TAG, "IxrivikDialerManager startDial - UnsupportedEncodingException: " + e.message)
            showDialFailedDialog(activity, dialThisPhoneNumber, e)
        } catch (e: SecurityException) {
            FL.i(TAG, "IxrivikDialerManager startDial - SecurityException: " + e.message)
            showDialFailedDialog(activity, dialThisPhoneNumber, e)
        }
    }

    /**
     * registeredSim starts null, meaning no slot extras. With two or more subscriptions, a direct
     * dial (callThrough false) asks the user to choose between the first two: button 1 maps to
     * slot 0 and button 2 to slot 1, while cancel dials nothing. A call-through instead picks the
     * SIM whose number matches the registered mobile, which can still be null. Only the first two
     * subscriptions are ever offered.
     */
    private fun checkWhatNrToCallWith(activity: FragmentActivity, callThrough: Boolean, dialThisPhoneNumber: PhoneNumber) {
        var registeredSim: Int? = null
        val insertedSIMIds = getInsertedSIMIds(activity)
        // A SIM choice is made only with two or more active subscriptions. A null list, which
        // means CALL_PHONE or READ_PHONE_STATE is missing, or a single SIM leaves the slot null, so no slot extras are
        // added.
        if (insertedSIMIds != null && insertedSIMIds.size > 1) {  //else the SIM index stays null
            if (!callThrough) {
                // Each button label is built as "carrier (number)" from the subscription info.
                Dialog3Buttons.newInstance(activity,
                        context.getString(R.string.select_number),
                        "",
                        (insertedSIMIds[0].carrierName.toString() + " (" + insertedSIMIds[0].number + ")"),
                        (insertedSIMIds[1].carrierName.toString() + " (" + insertedSIMIds[1].number + ")"),
                        12f,
                        object : TransferLineCallback {
                            override fun onValueChosen(which: Int) {
                                if (which == Dialog3Buttons.BUTTON1) {//Sim1
                                    createCallingIntent(dialThisPhoneNumber, activity, 0)
                                } else if (which == Dialog3Buttons.BUTTON2) {//Sim2
                                    createCallingIntent(dialThisPhoneNumber, activity, 1)
                                } else if (which == Dialog3Buttons.CANCEL) {
                                    Log.i(TAG, "Do Nothing")
                                }
                            }
                        })
                // Returns because dialing now continues from the dialog callback.
                return
            } else registeredSim = getRegisteredSim(insertedSIMIds)

        }
        // Reached for a single SIM, no permission, or call-through; registeredSim is null except
        // in the call-through case with a match.
        createCallingIntent(dialThisPhoneNumber, activity, registeredSim)
    }

    /**
     * Uses the singular message for exactly one call and the plural form with the count otherwise.
     * Example: two ongoing calls give the plural string filled with "2".
     */
    private fun showErrorCanAddCallFalse(activity: FragmentActivity) {
        val msg = if (callManager.myCalls.size == 1) activity.getString(R.string.only_gsm_calls_error) else activity.getString(R.string.only_gsm_calls_error_pl, callManager.myCalls.size.toString())

        DialogError
                .newInstance(
                        activity.getString(R.string.dial_failed),
                        msg
                )
                .show(activity)
    }

    /**
     * Builds an ACTION_CALL intent with the encoded tel URI and starts it only if some activity
     * resolves it; otherwise it shows a dial-failed dialog with a FatalError. After starting the
     * call, it starts the running-call job.
     */
    private fun createCallingIntent(dialThisPhoneNumber: PhoneNumber, activity: FragmentActivity, registeredSim: Int?) {
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = getDialTelUri(dialThisPhoneNumber)
        if (callIntent.resolveActivity(activity.packageManager) != null) {
            // With a slot chosen, the same index is written under a force flag, Cdma_Supp and
            // every key in simSlotName, so whichever key the dialer reads gets the slot.
            registeredSim?.let { simVal ->
                callIntent.putExtra("com.android.phone.force.slot", true)
                callIntent.putExtra("Cdma_Supp", true)
                callIntent.putExtra("com.android.phone.extra.slot", simVal)
                callIntent.putExtra("simSlot", simVal)
                for (s in simSlotName) callIntent.putExtra(s, simVal)
                // The phone account extra needs READ_PHONE_STATE. When it is granted, the
                // call-capable account of the chosen slot is used.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    val localTelecomManager = activity.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                    // The slot index is used as an index into the call-capable accounts. The size
                    // guard skips the extra when the list is too short: for example, slot 1 with
                    // only one account adds no handle.
                    val phoneAccountHandleList = localTelecomManager.callCapablePhoneAccounts
                    if (phoneAccountHandleList != null && phoneAccountHandleList.size > simVal)
                        callIntent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountHandleList[simVal])
                }
            }

            activity.startActivity(callIntent)
            FL.i(TAG, "IxrivikDialerManager createCallingIntent startDial")
            runningCallJobService.startJob(activity)
        } else
            showDialFailedDialog(activity, dialThisPhoneNumber, NewCallResult.FatalError("No calling app found"))
    }

    /**
     * The suppression relies on the permission check below, which returns null before
     * SubscriptionManager is touched.
     */
    @SuppressLint("MissingPermission")
    fun getInsertedSIMIds(context: Context): List<SubscriptionInfo>? {
        // Both CALL_PHONE and READ_PHONE_STATE are checked. Without either the caller gets null
        // and dials with no SIM selection.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val subscription = context.getSystemService("telephony_subscription_service") as SubscriptionManager
        return subscription.activeSubscriptionInfoList
    }

    // Returns the slot of the SIM whose number ends with the same 6 digits as the registered mobile number
    fun getRegisteredSim(sm: List<SubscriptionInfo>): Int? {
        var numbers: Int? = null
        val myMobile = prefs.myMobileNumber
        if (myMobile != null && myMobile.isNotEmpty()) {
            for (subInfo in sm) {
                if (myMobile.length > 6 && subInfo.number != null && subInfo.number.length > 6) {
                    val myPartInEndOfMyMobileNumber: String = myMobile.substring(myMobile.length - 6)
                    val myPhoneDataInEndOfMyPartInMySimCardNumber: String = subInfo.number.substring(subInfo.number.length - 6)
                    if (myPartInEndOfMyMobileNumber == myPhoneDataInEndOfMyPartInMySimCardNumber) {
                        numbers = subInfo.simSlotIndex
                    }
                }
            }
        }
        FL.i(TAG, "startDial numbers are: $numbers")
        return numbers
    }

    /**
     * A null or empty number shows the invalid-number dialog. With addressableToCall set, a fresh
     * UUID call ID is generated. If a SIP user name is stored and registered, the call is made at
     * once; otherwise a login runs first and the call is attempted on both success and failure. If
     * SIPManager.instance is null, the ?. call means nothing happens.
     */
    private fun initiateVoIPCall(activity: FragmentActivity, dialThisPhoneNumber: PhoneNumber) {
        FL.i(TAG, "CBTEST initiateVoIPCall entered")
        if (dialThisPhoneNumber.number == null || dialThisPhoneNumber.number.isEmpty()) {
            showInvalidPhoneNumberDialog(activity, dialThisPhoneNumber)
            return
        }

        if (addressableToCall != null) {
            val callid = UUID.randomUUID().toString()

            if (prefs.SIPuserName != null && prefs.isSipRegistered) {
                FL.i(TAG, "CBTEST initiateVoIPCall")
                makeSIPCall(activity, dialThisPhoneNumber, callid, addressableToCall?.name)
            } else {
                // need to login
                FL.i(TAG, "CBTEST initiateVoIPCall login")
                SIPManager.instance?.loginToIxrivikServer(object : SIPLoginHandler {
                    override fun onLoginSuccess(message: String) {
                        FL.i(TAG, "CBTEST initiateVoIPCall onLoginSuccess")
                        makeSIPCall(activity, dialThisPhoneNumber, callid, addressableToCall?.name)
                    }

                    override fun onLoginFailure(errorMessage: String) {
                        makeSIPCall(activity, dialThisPhoneNumber, callid, addressableToCall?.name)
                        FL.i(TAG, "CB TEST initiateVoIPCall login - failed: $errorMessage")
                    }
                })
            }
        } else {
            // Without an addressable, no call ID is passed, so makeSIPCall shows the "Call ID is
            // unavailable" dialog.
            makeSIPCall(activity, dialThisPhoneNumber, null, null)
        }
    }

    /**
     * Re-initialises SIP before anything else, then rejects a null call ID. If SIPManager.instance
     * is null, the run block is skipped and nothing further happens.
     */
    private fun makeSIPCall(activity: FragmentActivity, dialThisPhoneNumber: PhoneNumber, callId: String?, name: String?) {
        SIPManager.reInitSIP(activity,false)

        if (callId == null) {
            showDialFailedDialog(activity, dialThisPhoneNumber, NewCallResult.FatalError("Call ID is unavailable"))
            return
        }

        SIPManager.instance?.run {
            // On O and later, except on ChromeBook, makeCall returns a NewCallResult. A
            // RecoverableError triggers one registration refresh, and the call is retried only if
            // the refresh reports true. Example: Recoverable, then refresh true, then NoError
            // continues; if the refresh is false, the result stays Recoverable and the failure
            // dialog is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Flags.isChromeBook) {
                FL.i(TAG, "CBTEST initiateVoIPCall makeSIPCall NEW")

                var result: NewCallResult = makeCall(callId, dialThisPhoneNumber.number, name ?: activity.getString(R.string.unknown))

                if (result is NewCallResult.RecoverableError) {
                    FL.w(TAG, "makeSIPCall()::Failed, but trying to refresh registration")

                    if (refreshSIPRegistration()) {
                        result = makeCall(callId, dialThisPhoneNumber.number, name ?: activity.getString(R.string.unknown))

                        if (result !is NewCallResult.NoError) {
                            FL.e(TAG, "makeSIPCall()::Failed even after refreshing registration")
                        }
                    }
                }

                if (result !is NewCallResult.NoError) {
                    showDialFailedDialog(activity, dialThisPhoneNumber, result)
                    return
                }
            } else {
                // The older path gets a boolean result, and this method plays the outgoing dialing
                // tone itself only after success.
                FL.i(TAG, "CBTEST initiateVoIPCall makeSIPCall OLD")
                if (!makeCallOldLogic(callId, dialThisPhoneNumber.number ?: "", name ?: activity.getString(R.string.unknown))) {
                    showDialFailedDialog(activity, dialThisPhoneNumber, NewCallResult.FatalError("Failed to call"))
                    return
                }

                callAudioHandler.playOutgoingDialing()
            }

            // The call ID is stored before the call screen opens, so it is saved even if launching
            // the activity fails.
            prefs.SIPcallerId = callId

            // Opens IncomingCallActivity for the outgoing call, passing the call ID and the
            // outgoing flag. A failure to open it is only logged, and the SIP call already placed
            // is left as it is.
            try {
                val intent = Intent(activity, IncomingCallActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra(SIPManager.PARAM_CALL_ID, callId)
                intent.putExtra(SIPManager.PARAM_OUTGOING, true)

                activity.startActivity(intent)
            } catch (ex: Exception) {
                FL.e(TAG, "makeSIPCall()::Failed to open IncomingCallActivity: ${ex.message}")
            }
        }
    }

    /**
     * The name falls back from the addressable name, to the number, to the "unknown" string.
     * Completion is reported through the contactCreatedListener that startDial assigned.
     */
    private fun createIxrivikContact(activity: Activity, dialThisPhoneNumber: PhoneNumber) {
        var finalNameToUse: String = addressableToCall?.name ?: dialThisPhoneNumber.number ?: context.getString(R.string.unknown)

        val ixrivikContact = IxrivikContact(context, finalNameToUse, dialThisPhoneNumber, null)
        FL.i(TAG, "Test Contact Creation FROM startDial ixrivikContact is: $ixrivikContact")
        ixrivikContactManager.create(activity, ixrivikContact)
    }

    /**
     * URL-encodes the number as UTF-8, so reserved characters are escaped: "+3112" becomes
     * "tel:%2B3112" and "#" becomes "%23". An UnsupportedEncodingException from encoding is caught
     * in startDial.
     */
    private fun getDialTelUri(dialThisPhoneNumber: PhoneNumber): Uri {
        val url = "tel:${URLEncoder.encode(dialThisPhoneNumber.number, StandardCharsets.UTF_8_STRING)}"
        return Uri.parse(url)
    }

    /**
     * The specific handlers run first, and the generic message passed in is shown only when none
     * of them matched.
     */
    private fun showCallInitiationFailed(restResponse: RetrofitException, msg: String) {
        if (!handleSpecificCallInitiationErrors(restResponse)) {
            showCallFailedDialog(restResponse, msg, messageListener!!)
        }
    }

    /**
     * The two conditions are checked independently. Each matching condition shows its own dialog,
     * and the result is true if at least one matched.
     */
    private fun handleSpecificCallInitiationErrors(restResponse: RetrofitException): Boolean {
        var handled = false
        //The Phone is not registered dialog
        if (restResponse.isDeviceNotRegistered()) {
            val msgNotRegisterd = context.getString(R.string.error_message_no_phone_registered)
            showCallFailedDialog(restResponse, msgNotRegisterd, messageListener!!)
            handled = true
        }
        //No valid license or the phone line is busy
        if (restResponse.hasNoLicense) {
            val msgBusy = context.getString(R.string.error_message_no_valid_license_or_phone_line_busy)
            showCallFailedDialog(restResponse, msgBusy, messageListener!!)
            handled = true
        }
        return handled
    }

    /**
     * Public overload that uses the generic call error message.
     */
    fun showCallFailedDialog(restResponse: RetrofitException, messageListener: MessageListener) {
        showCallFailedDialog(restResponse, context.getString(R.string.error_message_call), messageListener)
    }

    /**
     * Display is delegated to the listener, which decides how the RetrofitException is presented.
     */
    private fun showCallFailedDialog(restResponse: RetrofitException, msg: String, messageListener: MessageListener) {
        messageListener.showRetrofitErrorDialog(restResponse, msg)
    }

    private fun showNoPhoneNumberFoundDialog(activity: FragmentActivity, addressableReference: AddressableReference) {
        // The addressable's commonName is inserted into the localized template.
        val message = String.format(context.getString(R.string.error_message_no_phone_number_found_for_), addressableReference.commonName)
        DialogError
                .newInstance(
                        context.getString(R.string.dial_failed),
                        message
                )
                .show(activity)
    }

    private fun showInvalidPhoneNumberDialog(activity: FragmentActivity, chosenPhoneNumber: PhoneNumber) {
        // The PhoneNumber object itself is passed as the format argument.
        val message = String.format(context.getString(R.string.error_message_invalid_phone_number_dial), chosenPhoneNumber)
        DialogError
                .newInstance(
                        context.getString(R.string.dial_failed),
                        message
                )
                .show(activity)
    }

    private fun showNoSimFoundDialog(activity: FragmentActivity) {
        DialogError
                .newInstance(
                        context.getString(R.string.dial_failed),
                        context.getString(R.string.no_sim)
                )
                .show(activity)
    }

    private fun showNoPhoneRegisteredDialog(activity: FragmentActivity) {
        DialogError
                .newInstance(
                        context.getString(R.string.dial_failed),
                        activity.getString(R.string.error_message_no_phone_registered)
                )
                .show(activity)
    }

    /**
     * Logs and reports the exception, then wraps its message in a FatalError so both overloads
     * share one dialog layout.
     */
    private fun showDialFailedDialog(activity: FragmentActivity, dialThisPhoneNumber: PhoneNumber, ex: Exception) {
        EXCEPTION_HANDLER.logAndReport(ex)
        showDialFailedDialog(activity, dialThisPhoneNumber, NewCallResult.FatalError(ex.message))
    }

    private fun showDialFailedDialog(activity: FragmentActivity, dialThisPhoneNumber: PhoneNumber, newCallResult: NewCallResult) {
        // The message is the formatted unable-to-dial text, a blank line, then the result's own
        // message.
        val errorMessage =
                String.format(context.getString(R.string.error_message_unable_to_dial_),
                        dialThisPhoneNumber) + "\n\n" + newCallResult.message

        DialogError
                .newInstance(
                        context.getString(R.string.dial_failed),
                        errorMessage
                )
                .show(activity)

    }

    /**
     * Only delegates to PhoneNumberUtils.isGlobalPhoneNumber, a pattern check on the string; SIM,
     * network and permissions are not consulted.
     */
    fun isPhoneNumberDiable(phoneNumber: String): Boolean {
        return android.telephony.PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)
    }

    //Gets every phoneNumber in text if format is right
    fun gatherPhoneNumbers(context: Context, string: SpannableString): ArrayList<String> {
        val phoneUtil = PhoneNumberUtil.createInstance(context)

        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val countryCodeValue = tm.networkCountryIso
        val phoneNumbers = ArrayList<String>()

        val iterable: Iterable<PhoneNumberMatch> = phoneUtil.findNumbers(string, countryCodeValue.toUpperCase())
        for (num in iterable) {
            val phoneNumber = num.rawString()
            phoneNumbers.add(phoneNumber)
        }
        return phoneNumbers
    }

    /**
     * Returns 0 when no icon applies, either for a null type or for a type not listed. Mobile and
     * Beeper share one icon, as do Telephone and Telephone_and_SMS.
     */
    fun getTelecomIcon(telecomType: TelecomType?): Int {
        if (telecomType == null) return 0 //returns 0 since icon none has been found
        return when (telecomType) {
            TelecomType.Mobile, TelecomType.Beeper -> R.drawable.ic_phone_android_grey
            TelecomType.Telephone, TelecomType.Telephone_and_SMS -> R.drawable.ic_call_grey
            TelecomType.Email -> R.drawable.ic_email_grey
            TelecomType.Fax -> R.drawable.ic_view_carousel_grey
            TelecomType.URL -> R.drawable.ic_link_grey
            TelecomType.UNKNOWN -> R.drawable.ic_help_grey
            else -> 0
        }
    }
}
