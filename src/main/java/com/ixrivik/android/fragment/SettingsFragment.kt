/*
 * Shows and edits the user's phone-line settings: status message, redirect number and flag, own
 * mobile number, call strategy, default-dialer choice, call confirmation, do-not-disturb and SIP
 * login state. Server data arrives through the view models' LiveData and fills the views, while
 * user edits go through dialogs and click listeners to view-model Rx calls whose disposables
 * collect in compositeDisposable and are cleared in onStop. Strategy changes pass through
 * setCallStrategy, which the calledCallStrategyChanged flag guards; it submits the strategy,
 * toggles the SIP service and logs in or off through SIPManager.instance. Local broadcasts,
 * registered in onResume and unregistered in onPause, and app events observed from onStart refresh
 * the spinner, the SIP status and the settings. Global state is shared through Flags and the
 * injected preference objects.
 */
package com.ixrivik.android.fragment

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController

import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.enums.IxrivikCommandBarType
import com.ixrivik.android.fragment.dialogs.DialogError
import com.ixrivik.android.fragment.dialogs.DialogInvalidInput
import com.ixrivik.android.fragment.dialogs.DialogOk
import com.ixrivik.android.fragment.dialogs.DialogTextEditor
import com.ixrivik.android.interfaces.ActivityToFragmentCommunicationCallback
import com.ixrivik.android.interfaces.ApiCallProgressListener
import com.ixrivik.android.model.CallStrategyWrapper
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.model.dto.WaitForPhoneCallConfirmation
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.MePrefs
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.sip.SIPLoginHandler
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.IntentHandler
import com.ixrivik.android.util.PermissionRequester
import com.ixrivik.android.util.WakeLockHandler
import com.ixrivik.android.util.analytics.AnalyticsScreen
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.media.CallConfirmationToggle
import com.ixrivik.android.util.media.DoNotDisturbToggle
import com.ixrivik.android.util.publisher.AppEvent
import com.ixrivik.android.util.publisher.AppEventPublisher
import com.ixrivik.android.util.publisher.SipLoginStatus
import com.ixrivik.android.util.systemservicewrappers.TelephonyManagerWrapper
import com.ixrivik.android.view.spinner.BaseSpinner
import com.ixrivik.android.view.spinner.SpinnerCallStrategy
import com.ixrivik.android.view.spinner.SpinnerCallerId
import com.ixrivik.android.view.spinner.SpinnerMissedCallTarget
import com.ixrivik.android.view.spinner.SpinnerUserStatus
import com.ixrivik.android.viewmodel.AuthViewModel
import com.ixrivik.android.viewmodel.SettingsViewModel
import com.ixrivik.restclient.model.CallStrategy
import com.ixrivik.restclient.model.DoNotDisturb
import com.ixrivik.restclient.model.XCCUserPhoneLine

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable

import java.util.concurrent.atomic.AtomicBoolean

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Acts as a Me.DndListener to redraw the DND icon and as an ApiCallProgressListener to show or
 * hide busySpinner. It registers as a DND listener in onViewCreated through initViewData and
 * removes itself in onDestroy.
 */
class SettingsFragment : BaseFragmentCommandBar(), Me.DndListener, ApiCallProgressListener,
    KoinComponent {

    /**
     * Koin's inject() resolves each of these lazily on first access, so they are only usable once
     * Koin has been started.
     */
    val appEventPublisher: AppEventPublisher by inject()
    val prefs: IxrivikPreferences by inject()
    val me: Me by inject()
    val intentHandler: IntentHandler by inject()
    val telephonyManagerWrapper: TelephonyManagerWrapper by inject()
    /**
     * These two helpers attach the click handling for the call-confirmation checkbox and the DND
     * icon; the fragment only supplies the views and its messageListener.
     */
    val CALL_CONFIRMATION_TOGGLE: CallConfirmationToggle by inject()
    val DO_NOT_DISTURB_TOGGLE: DoNotDisturbToggle by inject()
    val mePrefs: MePrefs by inject()
    val capabilityPreferences: CapabilityPrefs by inject()
    val versionPrefs: VersionPrefs by inject()
    val permissionRequester: PermissionRequester by inject()
    val wakeLockHandler: WakeLockHandler by inject()

    /**
     * Koin's viewModel() ties this view model to the fragment; its phoneLineSettings LiveData is
     * observed in onViewCreated and read directly by RedirectToggleListener.
     */
    private val viewModel: SettingsViewModel by viewModel()
    private val authViewModel: AuthViewModel by viewModel()

    /**
     * Set in registerSpinnerBroadcastReceiver and null until the first onResume, so the safe call
     * in onPause does nothing before then.
     */
    internal var mLocalBroadcastManager: LocalBroadcastManager? = null

    /**
     * Guard for setCallStrategy. While false, the next call goes through and sets it to true. It
     * is reset by onCallStrategyChanged, by reRegisterPhoneNumber under SIP and by a failed
     * submitCallStrategy.
     */
    val calledCallStrategyChanged = AtomicBoolean()

    /**
     * Raised around programmatic isChecked changes on cbDefaultDialer so the change listener in
     * setListenerforDialerCheckbox returns early instead of treating the change as a user tap.
     */
    private var suppressDialerCheckListener = false

    /**
     * Handles the four local actions added to the filter in registerSpinnerBroadcastReceiver. It
     * only receives while the fragment is between onResume and onPause.
     */
    internal var spinnerBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            Log.i(TAG, "SettingsFragment onReceive : " + intent.action)

            when (intent.action) {
                // Both actions re-check whether any call is active or connecting and enable or
                // disable the strategy spinner to match.
                Flags.REENABLE_CALL_STRATEGY_SPINNER -> toggleEnableCallStrategyButton()
                Flags.CALL_UPDATED -> toggleEnableCallStrategyButton()
                // The dialog is shown only when the intent carries an "error" string extra; other
                // SIP_ERROR_SETTINGS intents are ignored.
                Flags.SIP_ERROR_SETTINGS -> if (intent.extras?.getString("error") != null) {
                    DialogError.newInstance(
                        requireContext(),
                        intent.extras?.getString("error") ?: null
                    ).show(activity)
                }

                Flags.RELOAD_STATUS -> {
                    // REFRESH is cleared before reloading, so the next onResume does not fetch the
                    // settings a second time.
                    Flags.REFRESH = false
                    loadPhoneSettings()
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let {
            // The screen view is logged only when an activity is attached at this point.
            ixrivikAnalytics.logScreenView(it, AnalyticsScreen.SETTINGS, TAG)
        }
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        val view = layoutInflater.inflate(R.layout.settings_fragment, container, false)

        // Only the click handling is wired here; the icon's initial colour and image are set later
        // by setDndIcon in initViewData.
        DO_NOT_DISTURB_TOGGLE.toggleDndOnClick(view.findViewById(R.id.dndToggle), messageListener)

        // User status message
        view.findViewById<TextView>(R.id.xetMessage).setOnClickListener(
            TextEditorClickListener(
                EditField.MESSAGE
            )
        )
        // Edits of the redirect number open a phone-keypad editor and, on confirm, go to
        // patchPhonelineForRedirectNumber.
        view.findViewById<TextView>(R.id.xetRedirectNumber).setOnClickListener(
            TextEditorClickListener(
                EditField.REDIRECT_NUMBER,
                InputType.TYPE_CLASS_PHONE
            )
        )
        // The checkbox toggles itself on tap, but RedirectToggleListener decides the new state
        // from the server value and then resets the box to match.
        view.findViewById<CheckBox>(R.id.cbRedirectActive).setOnClickListener(RedirectToggleListener())

        val tManager = requireActivity().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // On a tablet or Chromebook without a SIM, hide the "own number" field
        if ((Flags.isChromeBook || Flags.isTablet) && (tManager.simState == TelephonyManager.SIM_STATE_ABSENT || tManager.simState == TelephonyManager.SIM_STATE_UNKNOWN)) {
            // With the field hidden, no editor listener is attached, so the own number cannot be
            // changed on such devices.
            view.findViewById<TextView>(R.id.xetOwnMobile).visibility = View.GONE
            view.findViewById<TextView>(R.id.xetOwnMobileTitle).visibility = View.GONE
        } else {
            // Confirmed text goes to reRegisterPhoneNumber, which validates it before calling the
            // server.
            view.findViewById<TextView>(R.id.xetOwnMobile).setOnClickListener(
                TextEditorClickListener(
                    EditField.OWN_NUMBER,
                    InputType.TYPE_CLASS_PHONE
                )
            )
        }


        view.findViewById<SpinnerCallStrategy>(R.id.spinnerCallStrategy)
            .setOnItemChangedListener(object : BaseSpinner.OnItemChangedListener<CallStrategyWrapper> {

                override fun onItemChanged(item: CallStrategyWrapper) {
                    // onCallStrategyChanged ignores a selection equal to the stored strategy, so
                    // re-selecting the current item does nothing.
                    onCallStrategyChanged(item.callStrategy)
                }
            })

        // A tap only has an effect under the SIP strategy; retrySipLogin returns early otherwise.
        view.findViewById<TextView>(R.id.tvSipStatus).setOnClickListener { retrySipLogin() }

        view.findViewById<TextView>(R.id.tvExtraSettings).setOnClickListener(ExtraSettingsClicked())

        return view
    }

    /**
     * Called from renderTickBoxes when a SIM is present, which happens on each onResume and on
     * CallStrategyEvent. It lets MainActivity ask for a re-sync through the callback, syncs the
     * checkbox once, then installs the change listener. User changes are acted on only when
     * capabilityPreferences.canRemoveWaitForCallSipPUT is true.
     */
    private fun setListenerforDialerCheckbox() {
        val mainActivity = activity as? MainActivity
        // The callback is replaced on every call and cleared in onPause; the string passed to
        // sendData is not used.
        mainActivity?.activityToFragmentCommunicationCallback = object : ActivityToFragmentCommunicationCallback {
            override fun sendData(value: String) {
                setDialerCheckbox()
            }
        }
        setDialerCheckbox()
        requireView().findViewById<CheckBox>(R.id.cbDefaultDialer)?.setOnCheckedChangeListener { _, isChecked ->
            if (suppressDialerCheckListener) return@setOnCheckedChangeListener
            val canUpdate = capabilityPreferences.canRemoveWaitForCallSipPUT
            val dialerBox = requireView().findViewById<CheckBox>(R.id.cbDefaultDialer)
            if (canUpdate) {
                // Checking opens the system request to become default dialer and unchecks the box
                // at once. The box is ticked only when setDialerCheckbox later sees that this
                // package really is the default dialer.
                if (isChecked) {
                    startActivity(intentHandler.getSetDefaultDialerIntent())
                    if (dialerBox != null) {
                        suppressDialerCheckListener = true
                        dialerBox.isChecked = false
                        suppressDialerCheckListener = false
                        Log.d("SettingsFragment", "sendData: Checked As false")
                    }
                } else {
                    // On uncheck, under FORCED_ON_PBX, SIP or THROUGH_IXRIVIK the dialer request
                    // intent is opened and the activity finished; under any other strategy SIP is
                    // submitted first and the intent opened after success.
                    val callStrategy = capabilityPreferences.callStrategy
                    if (callStrategy == CallStrategy.FORCED_ON_PBX ||
                        callStrategy == CallStrategy.SIP || callStrategy == CallStrategy.THROUGH_IXRIVIK
                    ) {
                        activity?.let {
                            val intent = intentHandler.getSetDefaultDialerIntent()
                            startActivity(intent)
                            activity?.finishAfterTransition()
                        }
                    } else {
                        viewModel.submitCallStrategy(CallStrategy.SIP).subscribe(
                            { capabilityPreferences.callStrategy = CallStrategy.SIP; if (isAdded) startActivity(intentHandler.getSetDefaultDialerIntent()) },
                            { error -> Log.d("SettingsFragment", "submitCallStrategy()::Failed:" + error.message) })
                        if (dialerBox != null) {
                            // The box is already unchecked in this branch, so this assignment
                            // leaves the state unchanged and does not re-enter the listener.
                            dialerBox.isChecked = false
                            Log.d("SettingsFragment", "sendData CHECKED = FALSE THEN")
                        }
                    }
                }
            }
        }
    }

    /**
     * Ticks cbDefaultDialer when this package is the TelecomManager default dialer and adjusts
     * call confirmation to match. For a non-SIP strategy, becoming default dialer turns
     * confirmation off on the server and saves the old value in me.nonSIPCallConfirmationValue;
     * losing that role restores it. Either change is made only on a transition from
     * prevDefaultDialerSettings or when canRemoveWaitForCallSipPUT is false. Example: previously
     * not default, now default, confirmation on, THROUGH_IXRIVIK: saves true, PUTs false, returns.
     */
    fun setDialerCheckbox() {
        val currentStrategy = capabilityPreferences.callStrategy
        activity?.let {
            val telecomManager = it.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            val defaultDialerSet = it.packageName == telecomManager.defaultDialerPackage
            if (defaultDialerSet) {
                requireView().findViewById<CheckBox>(R.id.callConfirmationToggle)?.visibility = View.GONE
                suppressDialerCheckListener = true
                requireView().findViewById<CheckBox>(R.id.cbDefaultDialer)?.isChecked = true
                suppressDialerCheckListener = false
                if (me.isCallConfirmationActivated && currentStrategy != CallStrategy.SIP &&
                    (defaultDialerSet != capabilityPreferences.prevDefaultDialerSettings ||
                            !capabilityPreferences.canRemoveWaitForCallSipPUT)
                ) {
                    // The current value is saved before forcing it off so the not-default branch
                    // can later restore it.
                    me.nonSIPCallConfirmationValue = me.isCallConfirmationActivated
                    setCallConfirmationBasedOnStrategy(false)
                    // The early return skips storing prevDefaultDialerSettings and the SIP block
                    // below.
                    return
                }
            } else {
                suppressDialerCheckListener = true
                requireView().findViewById<CheckBox>(R.id.cbDefaultDialer)?.isChecked = false
                suppressDialerCheckListener = false
                requireView().findViewById<CheckBox>(R.id.callConfirmationToggle)?.visibility = View.VISIBLE
                // Restores the saved confirmation value only when it differs from the current one,
                // which avoids a redundant PUT.
                if (currentStrategy != CallStrategy.SIP && me.isCallConfirmationActivated != me.nonSIPCallConfirmationValue &&
                    (defaultDialerSet != capabilityPreferences.prevDefaultDialerSettings ||
                            !capabilityPreferences.canRemoveWaitForCallSipPUT)
                ) {
                    setCallConfirmationBasedOnStrategy(me.nonSIPCallConfirmationValue)
                }
            }
            // Remembered so the next call can tell whether the default-dialer state changed in
            // between.
            capabilityPreferences.prevDefaultDialerSettings = defaultDialerSet
        }
        // Runs even without an attached activity. Under SIP, when confirmation is off and
        // canRemoveWaitForCallSipPUT is false, confirmation is turned on; the toggle is hidden
        // under SIP in every case.
        if (currentStrategy == CallStrategy.SIP) {
            val canUpdate = capabilityPreferences.canRemoveWaitForCallSipPUT
            if (!me.isCallConfirmationActivated && !canUpdate) {
                me.nonSIPCallConfirmationValue = me.isCallConfirmationActivated
                setCallConfirmationBasedOnStrategy(true)
            }
            requireView().findViewById<CheckBox>(R.id.callConfirmationToggle)?.visibility = View.GONE
        }
    }

    /**
     * PUTs the wait-for-confirmation flag for me and ticks the toggle to the sent value only on
     * success, so after a failure the toggle keeps its previous state.
     */
    private fun setCallConfirmationBasedOnStrategy(shouldWaitConfirmation: Boolean) {
        val waitForPhoneCallConfirmation = WaitForPhoneCallConfirmation(shouldWaitConfirmation)
        compositeDisposable.addAll(
            viewModel.putWaitForCallConfirmation(waitForPhoneCallConfirmation, me).subscribe({
                requireView().findViewById<CheckBox>(R.id.callConfirmationToggle)?.isChecked =
                    waitForPhoneCallConfirmation.shouldWaitForConfirmation
                com.ixrivik.android.util.logging.Log.d(
                    TAG,
                    "putWaitForCallConfirmation()::Success:" + shouldWaitConfirmation
                )
            }, { error ->
                Log.d(
                    TAG,
                    "putWaitForCallConfirmation()::Failed:" + error.message
                )
            })
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Draws the DND icon, registers the DND listener and sets the initial SIP status before
        // any server data arrives.
        initViewData()

        // Each emission of phone-line settings refills the fields and spinners, then starts a
        // fetch of the wait-for-call-confirmation value, whose result arrives through the second
        // observer.
        viewModel.phoneLineSettings.observe(viewLifecycleOwner, {
            FL.i("getPhoneLineSettings()::" + it.currentUserStatus + " / " + me.status)
            setData(it)
            setCallConfirmationToggle()
        })

        // The toggle is set only when the value differs from its state, and its click handler is
        // attached again on every emission.
        viewModel.getWaitForCallConfirmation().observe(viewLifecycleOwner, {
            val toggle = view.findViewById<CheckBox>(R.id.callConfirmationToggle)
            if (toggle != null) {
                if (isAdded && it != toggle.isChecked) {
                    toggle.isChecked = it
                }
                CALL_CONFIRMATION_TOGGLE.toggleCallConfirmationOnClick(toggle, this, messageListener)
            }
            // Hides the busy spinner here, because the success handlers in loadPhoneSettings and
            // setCallConfirmationToggle are empty.
            onApiCallFinished()
        })
    }

    override fun onStart() {
        super.onStart()

        // Subscribed on each start; the subscription is added to compositeDisposable and disposed
        // by clear() in onStop, so only one is live at a time.
        observeSipEvents()
    }

    override fun onResume() {
        super.onResume()
        if (Flags.isChromeBook) {
            // The wake lock is held only on a Chromebook and is released again in onPause.
            wakeLockHandler.aquireWakeLock()
        }

        // Re-syncs the default-dialer checkbox, since the user may have changed the default dialer
        // in system settings while the fragment was paused.
        renderTickBoxes()

        toggleEnableCallStrategyButton()

        // Registered on every resume and paired with the unregister call in onPause.
        registerSpinnerBroadcastReceiver()

        // REFRESH is a global flag; it is cleared before reloading so the reload runs once.
        if (Flags.REFRESH) {
            Flags.REFRESH = false
            loadPhoneSettings()
        }
        // Refreshes presence through the new API when enabled, otherwise reloads the user info;
        // Completable.defer creates setStatusChanged only after the load completes, so its log
        // shows the updated status.
        if (capabilityPreferences.useNewMeCallsApi) {
            compositeDisposable.addAll(
                viewModel.fetchPresenceStatus()
                    .andThen(Completable.defer { setStatusChanged() })
                    .doOnError { error -> Log.d(TAG, "onResume()::Failed:" + error.message) }
                    .subscribe(
                        { Log.d(TAG, "onResume()::Success") },
                        { error -> Log.d(TAG, "onResume()::Failed:" + error.message) })
            )
        } else {
            compositeDisposable.addAll(
                authViewModel.loadUserInfo(me)
                    .andThen(Completable.defer { setStatusChanged() })
                    .doOnError { error -> Log.d(TAG, "onResume()::Failed:" + error.message) }
                    .subscribe(
                        { Log.d(TAG, "onResume()::Success") },
                        { error -> Log.d(TAG, "onResume()::Failed:" + error.message) })
            )
        }

        // The visibility checks run in order and later ones win: under SIP with confirmation off
        // the toggle is hidden again even after being shown for missing native-dialer support.
        if (!versionPrefs.isNativeDialerSupported) {
            requireView().findViewById<CheckBox>(R.id.cbDefaultDialer).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvVoipStatusTitle).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.containerVoipStatus).visibility = View.GONE
            requireView().findViewById<CheckBox>(R.id.callConfirmationToggle).visibility = View.VISIBLE
        }
        if (!me.isCallConfirmationActivated && capabilityPreferences.callStrategy == CallStrategy.SIP) {
            requireView().findViewById<CheckBox>(R.id.callConfirmationToggle).visibility = View.GONE
        }
        // Without a SIM and without SIP support no strategy choice is offered, so the spinner and
        // its title are hidden.
        if (!telephonyManagerWrapper.isSimCardPresent() && !versionPrefs.isSIPSupported) {
            requireView().findViewById<SpinnerCallStrategy>(R.id.spinnerCallStrategy).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvCallStrategyTitle).visibility = View.GONE
        }

        // When no callStrategyLogOff is stored, the stored strategy is applied again
        // non-interactively; the guard lets this through only while calledCallStrategyChanged is
        // false, as on the first resume after creation.
        if (this.capabilityPreferences.callStrategyLogOff == null) {
            setCallStrategy(this.capabilityPreferences.callStrategy, false)
        }
    }

    /**
     * Completable.create runs the block on subscription, so it logs the current me.status and
     * completes without error.
     */
    private fun setStatusChanged(): Completable {
        return Completable.create { emitter ->
            Log.d(TAG, "setStatusChanged()::" + me.status)
            emitter.onComplete()
        }
    }

    /**
     * Any exception from the SIM check or the listener setup hides the dialer checkbox instead of
     * reaching the caller.
     */
    private fun renderTickBoxes() {
        try {
            if (telephonyManagerWrapper.isSimCardPresent()) {
                setListenerforDialerCheckbox()
            } else {
                requireView().findViewById<CheckBox>(R.id.cbDefaultDialer)?.visibility = View.GONE
            }
        } catch (e: Exception) {
            requireView().findViewById<CheckBox>(R.id.cbDefaultDialer)?.visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()

        /*
         deregister the event of communication between main activity and fragment
         */
        (activity as MainActivity).activityToFragmentCommunicationCallback = null

        mLocalBroadcastManager?.unregisterReceiver(spinnerBroadcastReceiver)

        if (Flags.isChromeBook) {
            wakeLockHandler.releaseWakeLock()
        }
    }

    private fun registerSpinnerBroadcastReceiver() {
        // LocalBroadcastManager.getInstance returns the app-wide instance; activity!! requires the
        // fragment to be attached, which holds in onResume.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity!!)
        val filter = IntentFilter()
        filter.addAction(Flags.REENABLE_CALL_STRATEGY_SPINNER)
        filter.addAction(Flags.CALL_UPDATED)
        filter.addAction(Flags.SIP_ERROR_SETTINGS)
        filter.addAction(Flags.RELOAD_STATUS)
        mLocalBroadcastManager?.registerReceiver(spinnerBroadcastReceiver, filter)
    }

    override fun onStop() {
        super.onStop()
        // clear() disposes every tracked subscription, including pending server calls and the
        // event observation, and leaves the container usable for the next onStart.
        compositeDisposable.clear()
    }

    /**
     * The SIP status starts as On only when the strategy is SIP and prefs marks SIP as registered,
     * otherwise Off; InProgress arrives only through SipLoginEvent.
     */
    private fun initViewData() {
        setDndIcon(me.isDoNotDisturbActivated)
        initDataListeners()
        val sipLoginStatus =
            if (capabilityPreferences.callStrategy === CallStrategy.SIP && prefs.isSipRegistered) {
            SipLoginStatus.On
        } else {
            SipLoginStatus.Off
        }
        updateVoipStatus(sipLoginStatus)
    }

    private fun initDataListeners() {
        me.addDndListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        commandBar.setCommandHighlight(IxrivikCommandBarType.SETTINGS)
        // The server fetch is started first; initSettings then fills the toggle and own number
        // from local prefs until the server values arrive through the observers.
        loadPhoneSettings()
        initSettings()
    }

    private fun initSettings() {
        requireView().findViewById<CheckBox>(R.id.callConfirmationToggle).isChecked = mePrefs.isCallConfirmationActivated
        requireView().findViewById<TextView>(R.id.xetOwnMobile).text = prefs.myMobileNumber
    }

    /**
     * Also called by the receiver on RELOAD_STATUS and by onResume when REFRESH is set. The busy
     * spinner shown here is hidden by onError or by the wait-for-confirmation observer.
     */
    fun loadPhoneSettings() {
        onApiCallInProgress()
        compositeDisposable.addAll(
            viewModel.fetchPhoneLineSettings().subscribe(
                { },
                { onError(asRetrofitException(it)) })
        )
    }

    /**
     * Only starts the fetch; its value reaches the view through the getWaitForCallConfirmation
     * observer, and a failure goes to onError.
     */
    private fun setCallConfirmationToggle() {
        compositeDisposable.addAll(
            viewModel.fetchWaitForCallConfirmation()
                .subscribe(
                    { },
                    { onError(asRetrofitException(it)) })
        )
    }

    /**
     * Copies the server values into the fields, then rebuilds the spinners from the same phone
     * line.
     */
    private fun setData(xccUserPhoneLine: XCCUserPhoneLine) {
        requireView().findViewById<TextView>(R.id.xetMessage)?.text = xccUserPhoneLine.userStatusMessage
        requireView().findViewById<TextView>(R.id.xetRedirectNumber)?.text = xccUserPhoneLine.redirectionNumber
        requireView().findViewById<CheckBox>(R.id.cbRedirectActive)?.isChecked = xccUserPhoneLine.isRedirectionActive
        setSpinnerData(xccUserPhoneLine)
    }

    /**
     * The caller-id spinner is initialised once and later only gets the new phone line. If the
     * spinner is missing, isInit() yields null rather than false, so the else branch runs and its
     * safe call does nothing.
     */
    private fun setSpinnerData(xccUserPhoneLine: XCCUserPhoneLine) {
        requireView().findViewById<SpinnerUserStatus>(R.id.spinnerUserStatus)?.initUserStatus(this, messageListener)
        requireView().findViewById<SpinnerMissedCallTarget>(R.id.spinnerMissedCallTarget)?.initMissedCallTarget(activity, xccUserPhoneLine, this, messageListener)
        if (requireView().findViewById<SpinnerCallerId>(R.id.spinnerCallerId)?.isInit() == false) {
            requireView().findViewById<SpinnerCallerId>(R.id.spinnerCallerId)?.initCallerIdList(xccUserPhoneLine, this, messageListener)
        } else {
            requireView().findViewById<SpinnerCallerId>(R.id.spinnerCallerId)?.setXccUserPhoneLine(xccUserPhoneLine)
        }
    }

    /**
     * Shows one dialog per error, the specific one if handleSpecificErrors took it, and always
     * hides the busy spinner.
     */
    fun onError(retrofitException: RetrofitException) {
        if (!handleSpecificErrors(retrofitException)) {
            messageListener.showRetrofitErrorDialog(retrofitException)
        }
        onApiCallFinished()
    }

    /**
     * Only a device-not-registered error gets its own message; it returns true when it showed that
     * dialog.
     */
    private fun handleSpecificErrors(retrofitException: RetrofitException): Boolean {
        var handled = false
        if (retrofitException.isDeviceNotRegistered()) {
            messageListener
                .showRetrofitErrorDialog(
                    retrofitException,
                    requireActivity().getString(R.string.error_message_no_phone_registered)
                )
            handled = true
        }
        return handled
    }

    override fun onDestroy() {
        super.onDestroy()
        // The DND listener is removed here, when the fragment itself is destroyed, not when its
        // view is.
        me.removeDndListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            // The view is still available in onDestroyView; the catch logs any failure from
            // requireView.
            if (requireView().findViewById<SpinnerUserStatus>(R.id.spinnerUserStatus) != null) {
                requireView().findViewById<SpinnerUserStatus>(R.id.spinnerUserStatus).removeListeners()
            }
            if (requireView().findViewById<SpinnerCallerId>(R.id.spinnerCallerId) != null) {
                requireView().findViewById<SpinnerCallerId>(R.id.spinnerCallerId).removeListeners()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error on SettingsFragment destroy: " + e.localizedMessage)
        }
    }


    override fun onApiCallInProgress() {
        if (isAdded) {
            // The isAdded check avoids calling requireView on a fragment that is not attached;
            // these two methods start and end every server call in this class.
            requireView().findViewById<ProgressBar>(R.id.busySpinner).visibility = View.VISIBLE
        }
    }

    override fun onApiCallFinished() {
        if (isAdded) {
            requireView().findViewById<ProgressBar>(R.id.busySpinner).visibility = View.GONE
        }
    }

    override fun onDndChanged(dnd: DoNotDisturb) {
        // Callback from Me whenever DND changes, so the icon follows changes made outside this
        // screen.
        setDndIcon(dnd.value)
    }

    /**
     * When active, the icon is tinted red and shows the block drawable; otherwise grey with the
     * volume drawable. Without an activity only the tint is skipped; without a view nothing
     * changes.
     */
    fun setDndIcon(shouldActivateDoNotDisturb: Boolean) {
        val view: ImageView? = this.view?.findViewById(R.id.dndToggle)
        if (view != null) {
            if (activity != null) {
                if (shouldActivateDoNotDisturb) {
                    view.setColorFilter(ContextCompat.getColor(activity!!, R.color.wallboard_red))
                } else {
                    view.setColorFilter(ContextCompat.getColor(activity!!, R.color.ixrivikGrey))
                }
            }
            view.setImageResource(if (shouldActivateDoNotDisturb) R.drawable.block else R.drawable.ic_volume_up_grey)
        }
    }

    /**
     * A non-empty number must pass PhoneNumber.isValid; an empty one is refused under
     * THROUGH_IXRIVIK or FORCED_ON_PBX. On success the number is stored and, under SIP, SIP is
     * applied again. Example: clearing the number under SIP passes both checks, stores "", turns
     * DND off and re-runs setCallStrategy(SIP).
     */
    internal fun reRegisterPhoneNumber(
        myMobileNumberView: TextView,
        myNewMobileNumber: String
    ) {
        if (myNewMobileNumber.isNotEmpty() && !PhoneNumber.isValid(myNewMobileNumber)) {
            DialogInvalidInput.newInstance(
                requireContext(),
                requireActivity().getString(R.string.error_message_invalid_phone_number)
            ).show(activity)
            return
        }
        if (myNewMobileNumber.isEmpty()) {
            // THROUGH_IXRIVIK and FORCED_ON_PBX need a mobile number, so clearing it is refused
            // while either is active.
            if (capabilityPreferences.callStrategy === CallStrategy.THROUGH_IXRIVIK ||
                capabilityPreferences.callStrategy === CallStrategy.FORCED_ON_PBX
            ) {
                DialogOk.newInstance(
                    getString(R.string.title_no_phone_number_provided),
                    getString(R.string.message_no_phone_number_provided_change_voip)
                ).show(requireActivity())
                return
            }
            // else: update the phone number (allowed to be empty).
        }
        onApiCallInProgress()
        // On failure doOnError first sends a second reRegister with the revert number, and then
        // the error handler below shows that number and the dialog.
        compositeDisposable.addAll(
            authViewModel.reRegister(myNewMobileNumber)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { error ->
                    authViewModel.reRegister(getMobileNumberToRevertTo(asRetrofitException(error)))
                        .subscribe(
                            { Log.d(TAG, "reRegister()::Reverted") },
                            { revertError -> Log.e(TAG, "reRegister()::Revert failed:" + revertError.message) }
                        )
                }
                .subscribe(
                    {
                        // Stores the number and, when it is empty, turns DND off.
                        setNewMobileNumber(myMobileNumberView, myNewMobileNumber)
                        onApiCallFinished()
                        // After a new number under SIP, the SIP registration flag is cleared and
                        // SIP is applied again; the guard flag is cleared so setCallStrategy runs.
                        if (capabilityPreferences.callStrategy === CallStrategy.SIP) {
                            prefs.isSipRegistered = false
                            calledCallStrategyChanged.set(false)
                            setCallStrategy(CallStrategy.SIP, false)
                        }
                    },
                    { error ->
                        setNewMobileNumber(
                            myMobileNumberView,
                            getMobileNumberToRevertTo(asRetrofitException(error))
                        )
                        onApiCallFinished()
                        val retrofitException = asRetrofitException(error)
                        // The generic re-register message gets a second line when the number
                        // already belongs to another user.
                        val errorMessage = getFinalErrorMessage(
                            retrofitException,
                            requireActivity().getString(R.string.error_message_reregister_phone)
                        )
                        messageListener.showRetrofitErrorDialog(
                            asRetrofitException(error),
                            errorMessage
                        )
                    }
                )
        )
    }

    /**
     * The prefs setter may throw InvalidPhoneNumberException; the view and DND updates come after
     * it, so a throw leaves them unchanged and the exception is only logged and reported.
     */
    private fun setNewMobileNumber(
        myMobileNumberView: TextView?,
        myNewMobileNumber: String
    ) {
        try {
            prefs.myMobileNumber = myNewMobileNumber
            myMobileNumberView?.text = myNewMobileNumber
            setDndStatusIfNotRegistered(myNewMobileNumber)
        } catch (e: IxrivikPreferences.InvalidPhoneNumberException) {
            ExceptionHandler().logAndReport(e)
        }
    }

    private fun setDndStatusIfNotRegistered(newMobileNumber: String) {
        // An empty number turns DND off; a non-empty one leaves DND as it is.
        if (newMobileNumber.isEmpty()) {
            me.setDoNotDisturb(false)
        }
    }

    private fun getFinalErrorMessage(
        retrofitException: RetrofitException,
        errorMessage: String
    ): String {
        var additionalErrorMessage = ""
        // Only the already-registered-by-another-user case adds text; other errors keep the
        // caller's message alone.
        if (retrofitException.isPhoneNumberAlreadyRegisteredByAnotherUser()) {
            additionalErrorMessage =
                getString(R.string.error_message_register_phone_already_registered)
        }
        return getFinalErrorMessage(errorMessage, additionalErrorMessage)
    }

    private fun getFinalErrorMessage(errorMessage: String, additionalMessage: String): String {
        // Example: "Cannot register" with "" returns "Cannot register"; with "Already used" it
        // returns both, joined by a newline. An additional text equal to the main message is not
        // repeated.
        return if (errorMessage != additionalMessage && additionalMessage.isNotEmpty()) {
            "$errorMessage\n$additionalMessage"
        } else {
            errorMessage
        }
    }

    /**
     * Returns the stored mobile number if the failed request went to `me/device/register`, otherwise an empty string.
     */
    private fun getMobileNumberToRevertTo(retrofitException: RetrofitException): String {
        // A null URL is treated as empty, so it never matches and yields "".
        return if ((retrofitException.url
                ?: ""
            ).contains("me/device/register")
        ) prefs.myMobileNumber else ""
    }

    /**
     * Acts only under SIP with a SIPManager instance and no login in progress. An unregistered
     * client starts a user-initiated login, which shows a dialog on failure; a registered one gets
     * a toast. Every other case returns without feedback.
     */
    private fun retrySipLogin() {
        if (capabilityPreferences.callStrategy !== CallStrategy.SIP) {
            return
        }
        if (SIPManager.instance != null) {
            if (!Flags.isLoginInProgress.get()) {
                if (!prefs.isSipRegistered) {
                    loginSip(true)
                } else {
                    Toast.makeText(
                        context,
                        R.string.calls_title_already_logged_in_to_sip,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun updateVoipStatus(sipStatus: SipLoginStatus) {
        com.bosphere.filelogger.FL.d(TAG, "updateVoipStatus()::" + sipStatus.name)
        if (isAdded) {
            // The retry button appears only when the status says On but prefs does not mark SIP as
            // registered; the disclosure icon is shown only when SIP is not supported.
            val enableRetry = !prefs.isSipRegistered && sipStatus === SipLoginStatus.On
            requireView().findViewById<ImageView>(R.id.btnRetrySipLogin)?.visibility =
                if (enableRetry) View.VISIBLE else View.GONE
            requireView().findViewById<ImageView>(R.id.ivSipDisclosure)?.visibility =
                if (versionPrefs.isSIPSupported) View.GONE else View.VISIBLE
            when (sipStatus) {
                SipLoginStatus.Off -> {
                    requireView().findViewById<TextView>(R.id.tvSipStatus)?.setText(R.string.settings_voip_status_off)
                    requireView().findViewById<TextView>(R.id.tvSipStatus)
                        ?.setTextColor(requireContext().getColor(R.color.sip_client_disconnected))
                    requireView().findViewById<ProgressBar>(R.id.pbSipLogin)?.visibility = View.GONE
                    // Off and On enable the strategy spinner, InProgress disables it, so the
                    // strategy cannot be switched while a login is running.
                    toggleCallStrategySpinner(true)
                }
                SipLoginStatus.InProgress -> {
                    requireView().findViewById<TextView>(R.id.tvSipStatus)?.setText(R.string.voip_settings_hud_login)
                    requireView().findViewById<TextView>(R.id.tvSipStatus)
                        ?.setTextColor(requireContext().getColor(R.color.sip_client_connecting))
                    requireView().findViewById<ProgressBar>(R.id.pbSipLogin)?.visibility = View.VISIBLE
                    toggleCallStrategySpinner(false)
                }
                SipLoginStatus.On -> {
                    requireView().findViewById<TextView>(R.id.tvSipStatus)?.setText(R.string.settings_voip_status_on)
                    requireView().findViewById<TextView>(R.id.tvSipStatus)
                        ?.setTextColor(requireContext().getColor(R.color.sip_client_connected))
                    requireView().findViewById<ProgressBar>(R.id.pbSipLogin)?.visibility = View.GONE
                    toggleCallStrategySpinner(true)
                }
            }
        }
    }

    /**
     * isUserInitiated only decides whether a failure shows the retry dialog; a success is just
     * logged here.
     */
    private fun loginSip(isUserInitiated: Boolean) {
        val sipManager = SIPManager.instance
        sipManager?.loginToIxrivikServer(object : SIPLoginHandler {
            override fun onLoginSuccess(message: String) {
                Log.d(TAG, "loginSip()::Success")
            }

            override fun onLoginFailure(errorMessage: String) {
                if (isUserInitiated) {
                    showSipLoginFailedDialog()
                }
            }
        })
    }

    /**
     * Retry calls loginSip(true) again, so each failed retry offers another dialog. isAdded
     * prevents building the dialog without a context.
     */
    internal fun showSipLoginFailedDialog() {
        if (isAdded) {
            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle(R.string.voip_settings_errormessage_login_failed)
            builder.setMessage(R.string.calls_message_sip_login_failed)
            builder.setCancelable(true)
            builder.setPositiveButton(R.string.retry,
                DialogInterface.OnClickListener { dialog, which -> loginSip(true) })
            builder.setNegativeButton(R.string.cancel,
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            builder.show()
        }
    }

    /**
     * Ignores a strategy equal to the stored one. FORCED_ON_PBX and THROUGH_IXRIVIK need a mobile
     * number; without one a dialog appears and the spinner returns to the stored strategy.
     * Example: stored SIP, choose THROUGH_IXRIVIK with no number: dialog, spinner back on SIP,
     * nothing submitted.
     */
    private fun onCallStrategyChanged(newStrategy: CallStrategy) {
        if (this.capabilityPreferences.callStrategy != newStrategy) {
            com.ixrivik.android.util.logging.Log.i(
                TAG,
                "onCallStrategyChanged()::New strategy = " + newStrategy.name
            )
            if ((this.prefs.myMobileNumber.isNullOrEmpty())
                && (newStrategy === CallStrategy.FORCED_ON_PBX || newStrategy === CallStrategy.THROUGH_IXRIVIK)
            ) {
                DialogOk.newInstance(
                    getString(R.string.title_no_phone_number_provided),
                    getString(R.string.message_no_phone_number_provided)
                ).show(requireActivity())
                requireView().findViewById<SpinnerCallStrategy>(R.id.spinnerCallStrategy).selectItem(
                    CallStrategyWrapper(requireContext(), this.capabilityPreferences.callStrategy)
                )
                return
            }
            // Clearing the in-progress flag and the guard lets the interactive change go through
            // setCallStrategy and lets loginSip show its failure dialog.
            Flags.isLoginInProgress.set(false)
            this.calledCallStrategyChanged.set(false)
            setCallStrategy(newStrategy, true)
        }
    }

    private fun setCallStrategy(newCallStrategy: CallStrategy, interactive: Boolean) {
        // The compare-and-set lets only one caller through until the flag is cleared again, by
        // onCallStrategyChanged before an interactive change, by a new number under SIP or by a
        // failed submit, so repeated onResume calls do not resubmit the stored strategy.
        if (this.calledCallStrategyChanged.compareAndSet(false, true)) {
            // The local SIP login or logoff runs before the asynchronous submit;
            // capabilityPreferences.callStrategy itself changes only when the submit succeeds.
            toggleSipCallStrategy(newCallStrategy, interactive)
            submitCallStrategy(newCallStrategy)
            SIPManager.toggleSipService(activity, this.prefs, newCallStrategy, false)
            if (newCallStrategy === CallStrategy.SIP) {
                this.permissionRequester.requestCallRequiredAppPermissions(requireActivity())
            }
        }
    }

    /**
     * When SIP is chosen but no SIPManager exists, SIP is initialised again instead of logging in;
     * observeSipEvents later handles SIPStarted by calling toggleSipCallStrategyIfInstanceNotNull.
     */
    private fun toggleSipCallStrategy(callStrategy: CallStrategy, interactive: Boolean) {
        com.ixrivik.android.util.logging.Log.d(
            TAG,
            "toggleSipCallStrategy()::" + callStrategy.name
        )
        val sipManager = SIPManager.instance
        if (sipManager == null && callStrategy === CallStrategy.SIP) {
            SIPManager.reInitSIP(requireContext(), false)
        } else {
            toggleSipCallStrategyIfInstanceNotNull(callStrategy, interactive)
        }
    }

    /**
     * With a manager: under SIP an unregistered client logs in and a registered one only logs a
     * warning; for any other strategy a registered client logs off. A login already in progress
     * makes this login non-interactive, so no failure dialog appears twice. Without a manager
     * nothing happens.
     */
    private fun toggleSipCallStrategyIfInstanceNotNull(
        callStrategy: CallStrategy,
        interactive: Boolean
    ) {
        val sipManager = SIPManager.instance
        if (sipManager != null) {
            if (callStrategy === CallStrategy.SIP) {
                if (!this.prefs.isSipRegistered) {
                    if (Flags.isLoginInProgress.get()) {
                        loginSip(false)
                    } else {
                        loginSip(interactive)
                    }
                } else {
                    com.ixrivik.android.util.logging.Log.w(
                        TAG,
                        "toggleSipCallStrategy()::Cannot login: already registered = " + this.prefs.isSipRegistered + ", in progress = " + Flags.isLoginInProgress.get()
                    )
                }
            } else if (this.prefs.isSipRegistered) {
                sipManager.logoff()
            }
        }
    }

    private fun toggleEnableCallStrategyButton() {
        // Elvis binds tighter than ==, so a missing SIPManager counts as zero calls and enables
        // the spinner.
        toggleCallStrategySpinner(SIPManager.instance?.numberOfActiveOrConnectingCalls ?: 0 == 0)

        (activity as? MainActivity)?.setValueBackToCalls()
    }

    /**
     * Only the background drawable changes, from the white box to the disabled box.
     */
    private fun toggleCallStrategySpinner(enable: Boolean) {
        requireView().findViewById<SpinnerCallStrategy>(R.id.spinnerCallStrategy)?.setBackgroundResource(
            if (enable) R.drawable.box_white_round_corners else R.drawable.box_white_disabled_round_corners
        )
    }

    /**
     * When the server supports call strategies, success stores the strategy and re-syncs the
     * dialer checkbox, and failure clears the guard so the next setCallStrategy call can submit
     * again. Without support only the checkbox is re-synced and the stored strategy is left
     * unchanged.
     */
    private fun submitCallStrategy(callStrategy: CallStrategy) {
        FL.i(TAG, "Settings submitCallStrategy()::" + callStrategy.name)
        if (this.versionPrefs.isCallStrategySupported) {
            compositeDisposable.addAll(
                viewModel.submitCallStrategy(callStrategy)
                    .subscribe(
                        {
                            FL.i(TAG, "Settings submitCallStrategy()::Success:" + callStrategy.name)
                            capabilityPreferences.callStrategy = callStrategy
                            setDialerCheckbox()
                        }, { error ->
                            calledCallStrategyChanged.set(false)
                            if (context != null && isAdded) {
                                Toast.makeText(
                                    context,
                                    asRetrofitException(error).toString(),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }))
        } else {
            setDialerCheckbox()
        }
    }

    /**
     * Events are handled on the main thread. SipLoginEvent updates the VoIP status;
     * CallStrategyEvent shows the dialer checkbox if supported, refreshes the spinner item and
     * re-renders the tick boxes; SIPStarted runs an interactive login or logoff for the event's
     * strategy. Other events are ignored, and an error ends the subscription until the next
     * onStart.
     */
    private fun observeSipEvents() {
        compositeDisposable.addAll(appEventPublisher.observeEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ event ->
                Log.i(
                    TAG,
                    " observeSipEvents()::New event: $event"
                )
                when (event) {
                    is AppEvent.SipLoginEvent -> {
                        updateVoipStatus(event.status)
                    }

                    is AppEvent.CallStrategyEvent -> {
                        if (versionPrefs.isNativeDialerSupported) {
                            requireView().findViewById<CheckBox>(R.id.cbDefaultDialer)?.visibility = View.VISIBLE
                        }
                        requireView().findViewById<SpinnerCallStrategy>(R.id.spinnerCallStrategy)?.refreshSpinnerItem()
                        renderTickBoxes()
                    }

                    is AppEvent.SIPStarted -> {
                        toggleSipCallStrategyIfInstanceNotNull(event.strategy, true)
                    }

                    else -> {}
                }
            }, { error -> Log.e(TAG, "observeSipEvents()::Failed:" + error.message) }))


    }

    /**
     * Toggles from the server's isRedirectionActive in phoneLineSettings, not from the checkbox.
     * Activating needs a non-empty redirect number. Example: server false and empty field: dialog,
     * box unchecked. Server true and empty field: patched to false. A null phone line or flag also
     * ends in the dialog.
     */
    inner class RedirectToggleListener : View.OnClickListener {
        val fragment: SettingsFragment get() = this@SettingsFragment

        override fun onClick(v: View) {
            patchPhoneLineForRedirectActive()
        }

        private fun patchPhoneLineForRedirectActive() {
            val phoneLine = viewModel.phoneLineSettings.value
            if (phoneLine != null && phoneLine.isRedirectionActive != null) {
                val redirectActive = phoneLine.isRedirectionActive!!
                var showErrorDialog = false
                if (!redirectActive && requireView().findViewById<TextView>(R.id.xetRedirectNumber).text.isNullOrEmpty()) {
                    showErrorDialog = true
                }
                if (!showErrorDialog) {
                    onApiCallInProgress()
                    val active = !redirectActive
                    compositeDisposable.addAll(
                        viewModel.patchPhoneLineRedirectActive(active)
                            .subscribe(
                                {
                                    onApiCallFinished()
                                    // On success the box shows the new value; on error it is
                                    // restored to the server value before onError shows the
                                    // dialog.
                                    requireView().findViewById<CheckBox>(R.id.cbRedirectActive)?.isChecked = active
                                }, { error ->
                                    requireView().findViewById<CheckBox>(R.id.cbRedirectActive)?.isChecked = redirectActive
                                    onError(asRetrofitException(error))
                                }
                            ))
                    return
                }
            }
            DialogOk.newInstance(
                getString(R.string.error_dialog_title),
                getString(R.string.redirection_message_no_phone_number)
            ).show(activity)
            // The tap already toggled the box, so it is reset to unchecked after the dialog.
            requireView().findViewById<CheckBox>(R.id.cbRedirectActive).isChecked = false
        }
    }

    /**
     * Tablets host the preferences screen in the right-hand container, other devices in the
     * left-hand one.
     */
    private inner class ExtraSettingsClicked : View.OnClickListener {

        override fun onClick(v: View) {
            if (Flags.isTablet) {
                activity?.let {
                    it.findNavController(R.id.activity_right_fragment_container)
                        .navigate(R.id.action_settings_dest_to_preferences_fragment_dest)
                }
            } else {
                activity?.let {
                    it.findNavController(R.id.activity_left_fragment_container)
                        .navigate(R.id.action_settings_dest_to_preferences_fragment_dest)
                }
            }
        }
    }

    inner class TextEditorClickListener @JvmOverloads constructor(
        val editField: EditField,
        private val inputType: Int? = null
    ) : View.OnClickListener {
        val fragment: SettingsFragment get() = this@SettingsFragment

        override fun onClick(v: View) {
            if (v is TextView) {
                val title = requireActivity().getString(R.string.edit)
                val newText = v.text.toString()
                val callBack = getTextEditorCallback(v)
                DialogTextEditor
                    .newInstance(title, newText)
                    .setTextEditorCallback(callBack)
                    .setInputType(inputType).show(activity)
            }
        }

        private fun getTextEditorCallback(textView: TextView): DialogTextEditor.TextEditorCallback {
            return object : DialogTextEditor.TextEditorCallback {
                /**
                 * Cancelling leaves both the view and the server unchanged.
                 */
                override fun actionCancelled() {}

                override fun textChanged(text: String) {
                    when (editField) {
                        EditField.MESSAGE -> writeMessage(textView, text)
                        EditField.OWN_NUMBER -> reRegisterPhoneNumber(textView, text)
                        EditField.REDIRECT_NUMBER -> patchPhonelineForRedirectNumber(textView, text)
                    }
                }
            }
        }

        /**
         * The view shows the new message only after the server accepts it; on failure the old text
         * stays and onError shows the dialog.
         */
        internal fun writeMessage(userStatusMessageView: TextView, newUserStatusMessage: String) {
            onApiCallInProgress()
            compositeDisposable.addAll(
                viewModel.setIxrivikMessage(newUserStatusMessage)
                    .subscribe(
                        {
                            onApiCallFinished()
                            userStatusMessageView.text = newUserStatusMessage
                        },
                        { error -> onError(asRetrofitException(error)) }
                    ))
        }

        /**
         * As with the message, the redirect number in the view changes only on success.
         */
        internal fun patchPhonelineForRedirectNumber(
            redirectNumberView: TextView,
            newRedirectNumber: String
        ) {
            onApiCallInProgress()
            compositeDisposable.addAll(
                viewModel.patchPhoneLineRedirectNumber(newRedirectNumber)
                    .subscribe(
                        {
                            onApiCallFinished()
                            redirectNumberView.text = newRedirectNumber
                        },
                        { error -> onError(asRetrofitException(error)) }
                    ))
        }
    }

    /**
     * Selects which handler textChanged calls for confirmed editor text.
     */
    enum class EditField {
        MESSAGE, OWN_NUMBER, REDIRECT_NUMBER
    }

    companion object {
        /**
         * Log tag used throughout this class, including by the receiver and the inner listeners.
         */
        private const val TAG = "SettingsFragment"
    }

}
