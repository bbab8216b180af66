/*
 * Runs the in-call screen for both telecom (GSM) calls from CallManager and SIP sessions from
 * SIPManager. It shows the ringing call's caller panel with answer and decline, a list of current
 * calls, and controls for audio route, mute, keypad tones, hold, transfer and conference.
 * prefs.isGSMCall and prefs.SIPcallerId select which call the answer panel describes. Caller
 * details fetched from PhoneApiService go into callScreenHandler's caller ID map, keyed by SIP
 * call ID or the GSM connect time as a string, and are read back by checkForName and
 * setAnswerInfoAvatar. Local broadcasts, headset keys and delayed Handler checks drive refreshes,
 * and the screen finishes once no call remains.
 */
package com.ixrivik.android.activity

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.provider.ContactsContract
import android.telecom.CallAudioState
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bosphere.filelogger.FL
import com.ixrivik.android.App
import com.ixrivik.android.R
import com.ixrivik.android.adapter.CallsAdapter
import com.ixrivik.android.avatar.AvatarDataSource
import com.ixrivik.android.dialer.CallAudioHandler
import com.ixrivik.android.dialer.CallManager
import com.ixrivik.android.dialer.GsmCall.Status
import com.ixrivik.android.dialer.LegacyCallAudioHandler
import com.ixrivik.android.dialer.isIncoming
import com.ixrivik.android.dialer.toGsmCall
import com.ixrivik.android.enums.NavigationFromCall
import com.ixrivik.android.fragment.CalendarBar
import com.ixrivik.android.fragment.CommandBar
import com.ixrivik.android.fragment.dialogs.DialogConferenceCreate
import com.ixrivik.android.fragment.dialogs.DialogError
import com.ixrivik.android.fragment.dialogs.DialogOk
import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.android.fragment.dialogs.DialogTransferLine
import com.ixrivik.android.interfaces.ActivityToFragmentCommunicationCallback
import com.ixrivik.android.interfaces.CalendarBarOwner
import com.ixrivik.android.interfaces.CommandBarOwner
import com.ixrivik.android.interfaces.LegacyAudioCallback
import com.ixrivik.android.interfaces.TransferLineCallback
import com.ixrivik.android.model.Call
import com.ixrivik.android.model.Channel
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.PhoneApiService
import com.ixrivik.android.sip.SIPBroadcastReceiver
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.sip.SIPSession
import com.ixrivik.android.sip.State
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.IxrivikNotifications
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.call.CallViewHandler
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.view.AlternativesInDefaultDialerList
import com.ixrivik.android.view.AvatarWithStatusIcon
import com.ixrivik.android.view.snackbar.ErrorSnackbar
import com.ixrivik.android.view.snackbar.Snackbar
import com.ixrivik.android.viewmodel.AddressableViewModel
import com.ixrivik.android.viewmodel.ToDoViewModel
import com.ixrivik.android.voip.ConnectionUtils
import com.ixrivik.android.voip.IxrivikConnectionService
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.Caller
import com.ixrivik.restclient.util.IxrivikApiDateConverter

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Implementation of Incoming call screen activity
 */
class IncomingCallActivity : BaseActivity(), CallsAdapter.CallsAdapterListener, CalendarBarOwner, CommandBarOwner, CallsAdapter.SIPCallsAdapterListener, KoinComponent {

    /**
     * The fragment must be in activity_call under this ID: the unchecked cast throws if it is
     * missing or of another type. The lookup runs again on every access instead of being cached.
     */
    override val calendarBar: CalendarBar get() {
        return supportFragmentManager.findFragmentById(R.id.calendar_bar_fragment) as CalendarBar
    }

    /**
     * Same lookup rule as calendarBar, applied to the command bar fragment; it is only valid after
     * setContentView has run in onCreate.
     */
    override val commandBar: CommandBar get() {
        return supportFragmentManager.findFragmentById(R.id.command_bar_fragment) as CommandBar
    }

    /**
     * Koin's inject delegates resolve lazily, so each dependency is created or fetched on first
     * access rather than at construction.
     */
    val me: Me by inject()
    val callScreenHandler: CallScreenHandler by inject()
    val callManager: CallManager by inject()
    val callAudioHandler: CallAudioHandler by inject()
    val legacyCallAudioHandler: LegacyCallAudioHandler by inject()
    val capabilityPrefs: CapabilityPrefs by inject()
    val ixrivikNotifications: IxrivikNotifications by inject()
    val phoneApiService: PhoneApiService by inject()
    val avatarDataSource: AvatarDataSource by inject()
    /**
     * Activity-scoped view models. addressableViewModel is shared by avatar lookups and
     * chat-session checks; each use calls setOid right before its fetch.
     */
    private val toDoViewModel by viewModel<ToDoViewModel>()
    private val addressableViewModel by viewModel<AddressableViewModel>()

    /**
     * Built in onCreate before extractDataFromIntentBundle, because that path reaches checkForName
     * and setCallName; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var callViewHandler: CallViewHandler

    /**
     * Every use goes through a safe call, so refreshes requested before onCreate assigns it do
     * nothing instead of failing.
     */
    internal var callsAdapter: CallsAdapter? = null
    /**
     * Holds the one conference-creation dialog, so showDialogToCreateConference can dismiss the
     * previous one and hangupSIP can close it.
     */
    private var conferenceDialog: Dialog? = null

    /* AUDIO */
    internal var mLocalBroadcastManager: LocalBroadcastManager? = null
    /**
     * Obtained in onCreate. mWakeLock is replaced with a new proximity lock on each resume and
     * released on pause, and only when the proximity preference is on.
     */
    private var mPowerManager: PowerManager? = null
    private var mWakeLock: PowerManager.WakeLock? = null
    /**
     * Local mute state, flipped by toggleMute after each tap; it decides both the willMute value
     * and the icon used on the next tap.
     */
    var muted = false
    /**
     * Last route reported by observeAudioState, as a CallAudioState ROUTE_* value. onDestroy
     * resets it to 0, which is not one of the route values, so toggleSpeaker would log an invalid
     * route instead of switching.
     */
    internal var audioRoute: Int = 0
    /**
     * Routes the device currently offers, in the order ConnectionUtils returns them; toggleSpeaker
     * steps through this order and wraps at the end.
     */
    private val supportedAudioRoutes = ArrayList<Int>()

    /**
     * Guard that lets startMainActivityWithData start the main screen at most once until it is
     * reset; onCreate and onDestroy set it back to false.
     */
    var startActivityPressed = false

    /**
     * True until addCallSIP runs. While it is true, checkForCallsAndIfNoChangeToMainActivity opens
     * the main screen before finishing; afterwards it only finishes.
     */
    var justStarted = true

    /* PHONE ------------ */
    var PICK_CONTACT = 1

    /**
     * Drives the delayed updateCalls refreshes. removeCallbacksAndMessages(null) on it drops every
     * pending refresh, whether the 3 s or the 8 s one.
     */
    internal val handler = Handler()
    /**
     * Kept apart from handler so onPause can cancel the 10 s dismissal check without cancelling
     * the list refreshes.
     */
    internal val handlerDismiss = Handler()

    /**
     * Used only on the legacy audio path. LegacyCallAudioHandler reports the output it switched
     * to, and the speaker button icon follows it; any other value leaves the icon unchanged.
     */
    private val legacyCallback = object : LegacyAudioCallback {
        override fun changedTo(value: LegacyCallAudioHandler.AUDIO) {
            when (value) {
                LegacyCallAudioHandler.AUDIO.EAR_PIECE ->
                    findViewById<ImageButton>(R.id.call_item_icon_speaker).setImageResource(R.drawable.speaker_off)
                LegacyCallAudioHandler.AUDIO.SPEAKER ->
                    findViewById<ImageButton>(R.id.call_item_icon_speaker).setImageResource(R.drawable.speaker_on)
                LegacyCallAudioHandler.AUDIO.BLUETOOTH ->
                    findViewById<ImageButton>(R.id.call_item_icon_speaker).setImageResource(android.R.drawable.stat_sys_data_bluetooth)
                else -> {
                }
            }
        }
    }

    // Reacts to the call related broadcasts
    private var killActivityBroadcastReceiver: BroadcastReceiver = KillActivityReceiver(this)

    /**
     * Time of the first headset key-down of the current press. Long.MAX_VALUE means no press is in
     * progress, which makes the long-press difference in onKeyUp negative.
     */
    private var keyDownEventMs = AtomicLong(Long.MAX_VALUE)
    /**
     * Starts at 1 and each headset key-down decrements it. 0 marks the first key-down; values
     * below 0 show that auto-repeat key-downs arrived while the button was held.
     */
    private val keyDownEventsCount = AtomicInteger(1)

    /**
     * The order here matters: views and callViewHandler exist before listeners and the receiver
     * are set up, and the adapter and its loader are assigned before the intent extras are
     * processed, because those steps refresh the adapter and the caller panel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing 0 for both animations shows the screen without a transition.
        overridePendingTransition(0, 0)
        FL.d(TAG, "Call Activity onCreate")

        // ChromeBook detection uses the ARC device-management feature. The result later shows the
        // return-to-main link and routes the speaker button to an explanatory dialog.
        Flags.isChromeBook = packageManager.hasSystemFeature("org.chromium.arc.device_management")
        // inForeground stays true until onDestroy. calling is cleared so a value left over from an
        // earlier alternative-number call cannot block startMainActivityWithData.
        Flags.inForeground = true
        Flags.calling = false

        // Adds window flags so the screen can appear over the lock screen and turn the display on
        // for a ringing call.
        wakeUpDeviceWhenWindowShown()
        setTheme(R.style.AppTheme)

        setContentView(R.layout.activity_call)

        mPowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        if (Flags.isChromeBook) {
            findViewById<TextView>(R.id.tvReturnToMainScreen).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvReturnToMainScreen).setOnClickListener { finish() }
        }

        callViewHandler = CallViewHandler(
                this,
                findViewById<AvatarWithStatusIcon>(R.id.call_item_avatar),
                findViewById<TextView>(R.id.call_item_name_remote),
                findViewById<TextView>(R.id.call_item_number_remote),
                prefs)

        //initialize the UI onclick listeners
        initOnClickListeners()

        // Phones are locked to portrait, while tablets keep rotation. A failure here is only
        // logged so the call screen still opens.
        try {
            if (!Flags.isTablet) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error trying to set orientation" + e.localizedMessage)
        }
        // On tablets every global layout pass re-runs checkLayoutResize to cap the root width.
        if (Flags.isTablet) {
            val root = findViewById<ConstraintLayout>(R.id.layout)
            root.viewTreeObserver.addOnGlobalLayoutListener { checkLayoutResize() }
        }
        startActivityPressed = false
        justStarted = true

        // Hides the avatar's status badge and applies the very-large-avatar size used for the
        // caller panel.
        setCorrectStateAvatarStatusIcon()

        // Registered before the intent extras are read, so broadcasts sent while the screen is
        // still setting up already reach the receiver.
        registerBroadcastReceiverToKillActivityIfCallEnded()
        // Adapter used to show list of calls
        callsAdapter = CallsAdapter(this, this, this)
        // load the spinner wheel
        callsAdapter?.loader = findViewById<ProgressBar>(R.id.progressBar)
        // handle any of the incoming data
        extractDataFromIntentBundle()

        // stackFromEnd anchors the list to the bottom of the RecyclerView. updateCalls hands the
        // adapter a reversed list, so both settings decide where each call appears.
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.stackFromEnd = true
        findViewById<RecyclerView>(R.id.calls_list).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.calls_list).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.calls_list).adapter = callsAdapter

        // The calendar bar background is set in both branches, even though it is hidden when no
        // user is logged in.
        calendarBar.setLayoutBackgroundColor(getColor(R.color.ixrivikDarkBlue))
        // A logged-in user gets the command and calendar bars with their navigation listeners,
        // while the per-call contact and calendar buttons and the tab changer are hidden.
        if (prefs.isAuthenticated) {
            initClickListenersCommandBar()

            findViewById<ImageButton>(R.id.call_item_icon_contact).visibility = View.GONE
            findViewById<ImageButton>(R.id.call_item_icon_calendar).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llTabChanger).visibility = View.GONE
        } else {
            // user is not logged in
            commandBar.showCommandBar(false)
            calendarBar.showCalendarBar(false)
            // Without a login and with no GSM call or active or connecting SIP call, the
            // credentials screen is opened. While any call is in progress the call screen stays.
            if (callManager.numberOfActiveGSMCalls() == 0 && (SIPManager.instance?.numberOfActiveOrConnectingCalls ?: 0) == 0) {
                navigationManager.startCredentialsActivity(this)
            }
        }

        // Answer and decline both route through prefs.isGSMCall to choose between the telecom call
        // and the SIP session.
        findViewById<ImageView>(R.id.answerCall).setOnClickListener { answerCall() }

        // Hang up the call when tapping the red button
        findViewById<ImageView>(R.id.declineCall).setOnClickListener { hangUpTheCall() }

        // Each audio-state change updates audioRoute, the speaker icon and supportedAudioRoutes.
        // It is observed on the main thread because views are changed. A wired headset shows the
        // same speaker_off icon as the earpiece.
        compositeDisposable.addAll(callManager.observeAudioState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { callAudioState ->
                    audioRoute = callAudioState.route

                    when (callAudioState.route) {
                        CallAudioState.ROUTE_EARPIECE -> findViewById<ImageButton>(R.id.call_item_icon_speaker).setImageResource(R.drawable.speaker_off)
                        CallAudioState.ROUTE_BLUETOOTH -> findViewById<ImageButton>(R.id.call_item_icon_speaker).setImageResource(android.R.drawable.stat_sys_data_bluetooth)
                        CallAudioState.ROUTE_SPEAKER -> findViewById<ImageButton>(R.id.call_item_icon_speaker).setImageResource(R.drawable.speaker_on)
                        CallAudioState.ROUTE_WIRED_HEADSET -> findViewById<ImageButton>(R.id.call_item_icon_speaker).setImageResource(R.drawable.speaker_off)
                    }

                    // Cleared before refilling, so a route that disappeared, such as a
                    // disconnected Bluetooth device, drops out of the cycle used by toggleSpeaker.
                    supportedAudioRoutes.clear()
                    supportedAudioRoutes.addAll(ConnectionUtils.getSupportedAudioRoutesList(callAudioState.supportedRouteMask))
                }))
    }

    /**
     * Headset hook key-downs are consumed, so the system does not act on them as well; all other
     * keys keep their default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d(TAG, "onKeyDown()::$keyCode")
        return when {
            isHeadsetButtonPressed(keyCode) -> {
                // Only the first key-down records the time. For example, a held button sends downs
                // that move the count from 1 to 0 and then to -1, -2 and so on, and the time stays
                // at the first down.
                if (keyDownEventsCount.decrementAndGet() == 0) {
                    keyDownEventMs.set(System.currentTimeMillis())
                }
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Volume-down is consumed and handed to callAudioHandler. Headset hook releases become headset
     * actions, and other keys are mapped to keypad codes and then passed to the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d(TAG, "onKeyUp()::$keyCode")

        when {
            keyCode == KeyEvent.KEYCODE_VOLUME_DOWN -> {
                callAudioHandler.onKeyVolumeDown()
                return true
            }
            isHeadsetButtonPressed(keyCode) -> {
                // getAndSet(1) both reads and resets the counter for the next press. A count below
                // 0 means repeats arrived, which counts as a long press. For example, a down at
                // 1000 ms and an up at 1700 ms with a 500 ms timeout gives 700 > 500, also a long
                // press.
                val firstEvent = keyDownEventsCount.getAndSet(1) < 0
                val longPress = System.currentTimeMillis() - keyDownEventMs.getAndSet(Long.MAX_VALUE) > ViewConfiguration.getLongPressTimeout()
                onHeadsetControlPressed(firstEvent || longPress)
                return true
            }
            else -> {
                // Hardware digits are sent as keypad codes. Shift+8 becomes code 10 ('*') and
                // Shift+3 becomes code 11 ('#'), matching the on-screen star and hash buttons.
                when (keyCode) {
                    KeyEvent.KEYCODE_0 -> {
                        pressed(0)
                    }
                    KeyEvent.KEYCODE_1 -> {
                        pressed(1)
                    }
                    KeyEvent.KEYCODE_2 -> {
                        pressed(2)
                    }
                    KeyEvent.KEYCODE_3 -> {
                        // Shift + 3 is '#'
                        pressed(if (event != null && event.isShiftPressed) 11 else 3)
                    }
                    KeyEvent.KEYCODE_4 -> {
                        pressed(4)
                    }
                    KeyEvent.KEYCODE_5 -> {
                        pressed(5)
                    }
                    KeyEvent.KEYCODE_6 -> {
                        pressed(6)
                    }
                    KeyEvent.KEYCODE_7 -> {
                        pressed(7)
                    }
                    KeyEvent.KEYCODE_8 -> {
                        // Shift + 8 is '*'
                        pressed(if (event != null && event.isShiftPressed) 10 else 8)
                    }
                    KeyEvent.KEYCODE_9 -> {
                        pressed(9)
                    }
                }
                return super.onKeyUp(keyCode, event)
            }
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d(TAG, "onKeyLongPress()::$keyCode")
        return super.onKeyLongPress(keyCode, event)
    }


    /**
     * Only the first active or connecting SIP session is considered. If it is ringing and
     * incoming, a short press answers and a long press hangs up. If it is not ringing, a short
     * press hangs up and a long press toggles mute. A ringing outgoing session gets no action.
     */
    private fun onHeadsetControlPressed(longPress: Boolean) {
        Log.d(TAG, "onHeadsetControlPressed()::Long press = $longPress")

        SIPManager.instance?.activeOrConnectingCalls?.firstOrNull()?.let { session ->
            if (session.isRinging && !session.isOutgoing) {
                broadcastHeadsetAction(if (longPress) Flags.HANGUP_GSM_BROADCAST else "incoming.answer")
            }
            if (!session.isRinging) {
                broadcastHeadsetAction(if (longPress) "ongoing.toggle.mute" else Flags.HANGUP_GSM_BROADCAST)
            }
        }
    }

    /**
     * Calls the receiver's onReceive directly and synchronously with the application context,
     * without going through LocalBroadcastManager. The action strings must match those the
     * receiver handles.
     */
    private fun broadcastHeadsetAction(action: String) {
        killActivityBroadcastReceiver.onReceive(applicationContext, Intent(action))
    }

    /**
     * Add SIP call - if incoming call then get extra information from server
     */
    internal fun addCallSIP() {
        // Runs when a SIP call is added. For an incoming session, caller details are fetched from
        // the server; for an outgoing one, any pending callScreenHandler.callAddressable is stored
        // under the session's ID.
        Flags.calling = false
        FL.i(TAG, "addCallSIP()::")

        // The session is found through the stored prefs.SIPcallerId, so the value must already be
        // set when the add-call broadcast arrives.
        val currentSession = SIPManager.instance?.getSessionByCallId(prefs.SIPcallerId)
        currentSession?.let { session ->
            if (!session.isOutgoing) {
                fetchCallerInfoData(session.callId)
            } else if (callScreenHandler.callAddressable != null) {
                setAddressable(session.callId, "0")
                callsAdapter?.notifyDataSetChanged()
            }
        }

        // Runs even without a session. A null session counts like an outgoing one in
        // checkIfShouldHoldCalls, so other calls get held when Flags.notToHold is set.
        checkIfShouldHoldCalls(currentSession)

        // show answer information
        setAnswerInformationVisible(true)

        // From here on the answer panel and hang-up act on the SIP session, not a telecom call.
        prefs.isGSMCall = false

        // After this, the automatic finish no longer opens the main screen.
        justStarted = false
    }

    /**
     * callScreenHandler re-keys its caller ID entries, so the adapter and avatar are refreshed to
     * read them under the new key.
     */
    internal fun tryToSetConnectTimeAsHashMapKey() {
        callScreenHandler.setCorrectIDForHashmaps()
        callsAdapter?.notifyDataSetChanged()
        setAnswerInfoAvatar()
    }

    /**
     * Fetch the caller information of the given call from the server
     *
     * @param sipCallID
     */
    internal fun fetchCallerInfoData(sipCallID: String?) {

        // The capability preference picks the endpoint: the new one returns Caller records, the
        // old one returns Call records with channels. Failures are only logged, so the screen
        // keeps whatever it already shows.
        if (capabilityPrefs.useNewMeCallsApi) {
            FL.i(TAG, "Capabilities check - uses NEW CALLS API logic 1.9.1")

            compositeDisposable.add(phoneApiService.getCallsInfo()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { list: List<Caller> -> handleResponseFromGetCallersInfo(list, sipCallID) },
                            Consumer<Throwable> { throwable -> FL.e(TAG, "fetchCallerInfoData()::Failed: ${throwable.localizedMessage}") }))
        } else {
            FL.i(TAG, "Capabilities check - uses OLD CALLS API logic < 1.9.1")
            compositeDisposable.add(phoneApiService.getCallersInfo()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { list: List<Call> -> handleResponseFromGetCallersInfoLegacy(list, sipCallID) },
                            Consumer<Throwable> { throwable -> FL.e(TAG, "fetchCallerInfoData()::Failed: ${throwable.localizedMessage}") }))
        }
    }

    /**
     * Only the newest Caller by callDate is used. The caller ID entry is keyed by the SIP call ID
     * or, for a GSM call, by the connect time as a string. An empty list only stores a pending
     * addressable under key "0".
     */
    private fun handleResponseFromGetCallersInfo(list: List<Caller>, sipCallID: String?) = runOnUiThread {
        if (list.isEmpty()) {
            if (callScreenHandler.callAddressable != null) {
                setAddressable(sipCallID, "0")
                callsAdapter?.notifyDataSetChanged()
            }
        } else {
            list.sortedWith(compareByDescending<Caller> { it.callDate }).firstOrNull()?.let { caller ->
                FL.i(TAG, "Ixrivik Nr -> in list getCallersInfo Callex PUT REFFERENCE")

                val call: android.telecom.Call? = callManager.newCall
                        ?: callManager.currentCall

                // Falls back from newCall to currentCall to 0L. For example, a GSM call connected
                // at 1700000000000 ms is stored under "1700000000000", and the same string is used
                // later when checkForName reads the NAME entry.
                val callConnectId = (call?.details?.connectTimeMillis
                        ?: callManager.currentCall?.details?.connectTimeMillis
                        ?: 0L).toString()
                val callId = sipCallID ?: callConnectId
                // The pending addressable is cleared before the caller's own data is stored, so
                // the server's remote addressable takes its place.
                callScreenHandler.callAddressable = null

                val remoteName = caller.remoteName
                // An empty or missing remote name becomes the anonymous string.
                var callName: String = if (remoteName.isNullOrEmpty()) getString(R.string.anonymous) else remoteName
                var calllandLine = "$callName  ➔  ${caller.phoneLine?.commonName}"

                // The line name is appended to the display name only when it contains neither the
                // user's own name nor the caller's name. For example, caller "A" on line "Sales"
                // is shown as "A  ➔  Sales", while a line named "A desk" leaves just "A".
                if (!(me.name != null && caller.phoneLine?.commonName?.contains(me.name!!) == true ||
                                caller.remoteName != null && caller.phoneLine?.commonName?.contains(caller.remoteName!!) == true)) {
                    caller.phoneLine?.commonName?.let { data ->
                        callScreenHandler.addCallerIDData(callId, CallScreenHandler.TypeValue.LANDLINE, data)
                    }
                    callName = calllandLine
                }

                //REMOTE NAME - in caller.remoteName is the name of the caller
                callScreenHandler.addCallerIDData(callId, CallScreenHandler.TypeValue.NAME, callName)

                //LANDLINE
                caller.phoneLine?.commonName?.let { data ->
                    callScreenHandler.addCallerIDData(callId, CallScreenHandler.TypeValue.LANDLINE, data)
                }

                //REMOTE NUMBER
                caller.remoteNumber?.let { data ->
                    callScreenHandler.addCallerIDData(callId, CallScreenHandler.TypeValue.NUMBER, data)
                }

                //REMOTE ADDRESSABLE
                caller.remoteAddressable?.let { data ->
                    callScreenHandler.addCallerIDData(callId, CallScreenHandler.TypeValue.ADDRESSABLE, data)
                    // The avatar is set from the server's addressable right away, without waiting
                    // for setAnswerInfoAvatar.
                    callViewHandler.setAvatar(data)
                }

                // The addressable is stored only when the telecom call is not incoming or the SIP
                // session is past ringing.
                val currentSIPSession = SIPManager.instance?.getSessionByCallId(prefs.SIPcallerId)

                if (callManager.newCall?.isIncoming() != true || currentSIPSession != null && currentSIPSession.stateMachine.state != State.RINGING) {
                    FL.i(TAG, "Ixrivik Nr -> getCallersInfo Callex AddressableLoader will be called")
                    if (callScreenHandler.callAddressable != null) {
                        setAddressable(sipCallID, callId)
                    }
                }

                // checkForName splits any "  ➔  " value back into name and landline for display.
                checkForName()
                callsAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Tries three ever-wider filters in turn (OUTGOING, INCLUDE_UP, INCLUDE_UNKNOWN) and stops at
     * the first that matches a call. If none match, only a pending addressable is stored, under
     * the SIP call ID or "0".
     */
    private fun handleResponseFromGetCallersInfoLegacy(listTemp: List<Call>, sipCallID: String?) = runOnUiThread {
        if (listTemp.isEmpty()) {
            if (callScreenHandler.callAddressable != null) {
                setAddressable(sipCallID, "0")
                callsAdapter?.notifyDataSetChanged()
            }
        } else {
            listTemp.sortedWith(compareByDescending<Call> { it.callDate })
            // The first pass accepts ringing or dialing calls in either direction.
            var callerFound = checkCallersListForCorrectCallName(listTemp, false, sipCallID, ValuesToCheck.OUTGOING)

            val list2 = listTemp.sortedByDescending { it.callDate }
            if (!callerFound) {
                callerFound = checkCallersListForCorrectCallName(list2, callerFound, sipCallID, ValuesToCheck.INCLUDE_UP)
            }

            if (!callerFound) {
                // Check all - also the ones that have unknown states
                callerFound = checkCallersListForCorrectCallName(list2, callerFound, sipCallID, ValuesToCheck.INCLUDE_UNKNOWN)
            }

            if (!callerFound) {
                // no caller found
                setAddressable(sipCallID, "0")
                callsAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Walks the calls newest first by callDate and stops at the first one that passes the filter
     * for toCheck. It stores that call's caller data and returns true; if nothing passes, it
     * returns the passed-in flag unchanged.
     */
    private fun checkCallersListForCorrectCallName(listTemp: List<Call>, callerFound_Passed: Boolean,
                                                   sipCallID: String?, toCheck: ValuesToCheck): Boolean {

        var callerFound = callerFound_Passed
        for (call in listTemp.sortedByDescending { it.callDate }) {
            // get how long has passed since the beginning of the call
            var timePassed = Long.MAX_VALUE
            // Age of the call in milliseconds. It stays at Long.MAX_VALUE when there is no
            // callDate, so such a call can never pass the 10 s Up test.
            call.callDate?.let {
                timePassed = System.currentTimeMillis() - IxrivikApiDateConverter.getCalendarFromIxrivikApiDateTimeString(it).timeInMillis
                FL.i(TAG, "Ixrivik Nr -> in list getCallersInfo callers timePassed: $timePassed / ${call.caller?.addressable?.commonName}")
            }

            // determine which state we have & which direction of call we have

            val conditions = when (toCheck) {
                ValuesToCheck.OUTGOING -> {
                    call.state != null && (call.state == Call.CallState.Ringing ||
                            call.state == Call.CallState.Dialing)
                }
                // && binds tighter than ||, so Up calls count only when younger than 10 s. For
                // example, an inbound call that has been up for 4000 ms passes, while one up for
                // 12000 ms does not.
                ValuesToCheck.INCLUDE_UP -> {
                    call.state != null && (call.state == Call.CallState.Ringing ||
                            call.state == Call.CallState.Dialing ||
                            call.state == Call.CallState.Up && timePassed < 10000) &&
                            call.callDirection == Call.CallDirection.Inbound
                }
                ValuesToCheck.INCLUDE_UNKNOWN -> {
                    call.state != null &&
                            (call.state == Call.CallState.Ringing ||
                                    call.state == Call.CallState.Dialing ||
                                    call.state == Call.CallState.Up ||
                                    call.state == Call.CallState.Unknown) &&
                            call.callDirection == Call.CallDirection.Inbound
                }
            }

            // Calls that fail the filter are skipped, so an older matching call can still be used.
            if (!conditions) continue


            FL.i(TAG, "Ixrivik Nr -> in list getCallersInfo Callex PUT REFFERENCE")

            // The ID comes from newCall's connect time, then currentCall's, then 0, unless a SIP
            // call ID was given.
            val call2: android.telecom.Call? = callManager.newCall

            val callConnectId = (call2?.details?.connectTimeMillis
                    ?: callManager.currentCall?.details?.connectTimeMillis
                    ?: 0L).toString()
            val callId = sipCallID ?: callConnectId

            // For inbound calls the caller is shown with the callee as the line; for outbound
            // calls the callee is shown alone.
            if (call.callDirection == Call.CallDirection.Inbound) {
                FL.d(TAG, "Ixrivik Nr -> in list getCallersInfo Callex Inbound")
                val commonName = call.caller?.addressable?.commonName
                        ?: "null"

                // On a twin channel where the caller's name equals the user's own, the callee is
                // shown instead, so the user does not see their own name as the caller.
                if (call.caller?.channelName?.contains("_twin_") == true && me.name != null) {
                    if (me.name!!.contentEquals(commonName)) {
                        getCallInfo(call.callee, null, callId)
                    } else {
                        getCallInfo(call.caller, call.callee, callId)
                    }
                } else {
                    getCallInfo(call.caller, call.callee, callId)
                }
            } else if (call.callDirection == Call.CallDirection.Outbound) {
                FL.d(TAG, "Ixrivik Nr -> in list getCallersInfo Callex OUTBOUND")
                getCallInfo(call.callee, null, callId)
            }

            // Each stored value is shown at once, before the optional addressable step.
            callsAdapter?.notifyDataSetChanged()

            val currentSIPSession = SIPManager.instance?.getSessionByCallId(prefs.SIPcallerId)
            // Same rule as in the new-API handler: the addressable is stored only when the telecom
            // call is not incoming or the SIP session is past ringing.
            if (callManager.newCall?.isIncoming() != true || currentSIPSession != null && currentSIPSession.stateMachine.state != State.RINGING) {
                FL.i(TAG, "Ixrivik Nr -> getCallersInfo Callex AddressableLoader will be called")
                if (callScreenHandler.callAddressable != null) {
                    setAddressable(sipCallID, callConnectId)
                    callsAdapter?.notifyDataSetChanged()
                }
            }
            callerFound = true
            break
        }
        return callerFound
    }

    /**
     * Fills the caller ID entry for id from a channel. A "forced-on-pbx" channel reuses the
     * pending addressable. Any other channel supplies the name, optionally joined with the second
     * channel's name or a known landline, and an avatar lookup. A number is added only when none
     * is stored yet.
     */
    private fun getCallInfo(item: Channel?, secondItem: Channel?, id: String) {
        if (item != null) {
            if (item.channelName != null && item.channelName!!.contains("forced-on-pbx")) {
                if (callScreenHandler.callAddressable != null) {
                    callScreenHandler.addCallerIDData(id, CallScreenHandler.TypeValue.ADDRESSABLE, callScreenHandler.callAddressable!!)
                }
                setAnswerInfoAvatar()
            } else {
                //set Addressable to null
                callScreenHandler.callAddressable = null

                // The name comes from the addressable, then from the SIP session's remote name. A
                // remote name of "0000000000" or no remote name gives the anonymous string, and
                // with no session the name stays empty.
                var username = item.addressable?.commonName ?: ""
                if (username.isEmpty()) {
                    // When the value is empty try to check the SIP session
                    val sipSession: SIPSession? = SIPManager.instance?.getSessionByCallId(id)
                    if (sipSession != null) {
                        val remoteName = sipSession.remoteName
                        if (remoteName != null) {
                            if (!remoteName.contentEquals("0000000000")) {
                                username = remoteName
                            } else {
                                username = getString(R.string.anonymous)
                            }
                        } else {
                            username = getString(R.string.anonymous)
                        }
                    }
                }

                // If the LANDLINE is known just add it to the name
                val value = callScreenHandler.callerIDS[id]
                // When a landline is already known, the existing entry's commonName is changed in
                // place to "name  ➔  landline" instead of adding a NAME entry.
                if (value != null && value.landline != null) {
                    FL.i(TAG, "Call GetCallInfo user name has value: $username /  Me.name is: ${me.name}")
                    value.commonName = "$username  ➔  ${value.landline}"
                } else {
                    // An empty name stores nothing. Otherwise the second channel's name is
                    // appended. For example, "A" with callee "Sales" is stored as "A  ➔  Sales".
                    if (username.isNotEmpty()) {
                        if (!secondItem?.addressable?.commonName.isNullOrEmpty()) {
                            username += "  ➔  ${secondItem!!.addressable!!.commonName}"
                        }
                        FL.e(TAG, "Call GetCallInfo user name has value: $username /  Me.name is: ${me.name}")
                        callScreenHandler.addCallerIDData(id, CallScreenHandler.TypeValue.NAME, username)
                    } else {
                        FL.e(TAG, "Call GetCallInfo user name has no value: $username")
                    }
                }
                // Runs in both name branches, including when the name was empty.
                tryToFetchAvatarForUser(item, id)
            }
            // An existing NUMBER entry is kept; only a missing one is filled from the channel.
            if (item.phoneNumber != null && callScreenHandler.getCallerIDValue(id, CallScreenHandler.TypeValue.NUMBER) == null) {
                callScreenHandler.addCallerIDData(id, CallScreenHandler.TypeValue.NUMBER, item.phoneNumber!!)
            }
        }
    }

    /**
     * Stores the avatar addressable for id in one of three ways. An addressable on the channel is
     * stored directly. With only an OID, it is fetched through addressableViewModel. Otherwise the
     * avatar is only refreshed. Each branch ends in setAnswerInfoAvatar, including the fetch error
     * path.
     */
    private fun tryToFetchAvatarForUser(item: Channel, id: String) {
        val addressable = item.addressable
        val oid = addressable?.oid
        when {
            addressable is Addressable -> {
                callScreenHandler.addCallerIDData(id, CallScreenHandler.TypeValue.ADDRESSABLE, addressable)
                FL.d(TAG, "ADDRESSABLE Test tryToFetchAvatarForUser: ${addressable.toString()}")
                callsAdapter?.notifyDataSetChanged()
                setAnswerInfoAvatar()
            }
            oid != null -> {
                // Fetch the addressable by its OID
                addressableViewModel.setOid(oid, null)
                // setOid must come before fetchAddressable, because the fetch result is read from
                // addressableViewModel.addressable afterwards.
                compositeDisposable.addAll(addressableViewModel.fetchAddressable()
                        .subscribe(Action {
                            val set = addressableViewModel.addressable.value

                            if (set != null) {
                                callScreenHandler.addCallerIDData(id, CallScreenHandler.TypeValue.ADDRESSABLE, set)
                                FL.d(TAG, "ADDRESSABLE Test tryToFetchAvatarForUser SUCCESS: $set")
                            }
                            callsAdapter?.notifyDataSetChanged()
                            setAnswerInfoAvatar()
                        }, Consumer<Throwable> {
                            setAnswerInfoAvatar()
                        }))
            }
            else -> {
                FL.d(TAG, "ADDRESSABLE tryToFetchAvatarForUser has no OID")
                setAnswerInfoAvatar()
            }
        }
    }

    //Display addressable -> callerInformation labeled avatar
    internal fun setAddressable(sipCallID: String?, callTime: String) {
        // Does nothing unless a pending addressable exists. The SIP call ID wins over callTime.
        // For example, a null sipCallID with callTime "0" stores the addressable under "0".
        if (callScreenHandler.callAddressable != null) {
            val id = if (sipCallID == null) {
                callTime
            } else {
                sipCallID
            }
            callScreenHandler.addCallerIDData(id, CallScreenHandler.TypeValue.ADDRESSABLE, callScreenHandler.callAddressable!!)
            setAnswerInfoAvatar()
        }
    }

    /**
     * Refresh the list of GSM calls and SIP sessions
     */
    internal fun updateCalls() {
        // Rebuilds the adapter list from all active GSM calls and the SIP sessions that should be
        // listed. It orders them, decides whether the list is shown and whether to schedule the
        // dismissal check, and refreshes the adapter and avatar.
        val listObjects: MutableList<Any> = ArrayList()
        listObjects.addAll(callManager.activeGSMCalls)
        FL.i(TAG, "updateCalls()::Active GSM calls: ${listObjects.size}")

        var sipSessionsCount = 0
        SIPManager.instance?.let { currentSIPManager ->
            if (currentSIPManager.sessionCount != 0) {
                // Only active or incoming SIP calls will be shown
                sipSessionsCount = currentSIPManager.sessionCountShouldShowList
                listObjects.addAll(currentSIPManager.sessionsNewArrayShouldShowList)

                // While some listed SIP sessions are not yet active, the list refreshes itself
                // every 3 s. Removing earlier callbacks first keeps only one refresh pending.
                if (currentSIPManager.sessionCountActive < currentSIPManager.sessionCountShouldShowList) {
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed({ updateCalls() }, 3000)
                }
            }
        }
        FL.i(TAG, "updateCalls()::SIP sessions: $sipSessionsCount")

        // Always show active calls first before showing calls that are ringing
        val sortedObjects = listObjects.sortedWith(Comparator<Any> { o1, o2 ->
            var time1: Long = 0
            // Ringing, dialing or connecting GSM calls keep time 0. Connected ones use the time
            // since connect, and SIP sessions use durationValue. The comparator sorts by
            // descending time.
            var time2: Long = 0
            if (o1 is android.telecom.Call && o1.toGsmCall(this@IncomingCallActivity).status
                            != Status.CONNECTING && o1.toGsmCall(this@IncomingCallActivity).status != Status.RINGING && o1.toGsmCall(this@IncomingCallActivity).status != Status.DIALING) {
                time1 = System.currentTimeMillis() - o1.details.connectTimeMillis
            } else if (o1 is SIPSession) {
                time1 = o1.durationValue
            }
            if (o2 is android.telecom.Call && o2.toGsmCall(this@IncomingCallActivity).status
                            != Status.CONNECTING && o2.toGsmCall(this@IncomingCallActivity).status != Status.RINGING && o2.toGsmCall(this@IncomingCallActivity).status != Status.DIALING) {
                time2 = System.currentTimeMillis() - o2.details.connectTimeMillis
            } else if (o2 is SIPSession) {
                time2 = o2.durationValue
            }

            when {
                // For example, a GSM call connected 30000 ms ago, a SIP session at 5000 and a
                // ringing GSM call at 0 sort as [30000, 5000, 0]; the adapter then receives [0,
                // 5000, 30000].
                time1 > time2 -> -1
                time1 < time2 -> 1
                else -> 0
            }
        })

        // This loop only logs each call's duration; it changes nothing.
        for (o in sortedObjects) {
            var duration: Long = 0
            if (o is android.telecom.Call) {
                duration = System.currentTimeMillis() - o.details.connectTimeMillis
                FL.d(TAG, "updateCalls()::GSM call: ${o.toGsmCall(this@IncomingCallActivity)} / STATE: ${o.state} / ${o.details.connectTimeMillis}")
            } else if (o is SIPSession) {
                duration = o.durationValue
            }
            FL.d(TAG, "updateCalls()::Duration: $duration")
        }

        // The reversed list is assigned as-is, so the adapter order is ascending by time.
        callsAdapter?.listObjects = sortedObjects.reversed() //just reversing the list not sorting again

        // Counts CallManager.myCalls, not the activeGSMCalls used for the list, plus the SIP
        // sessions that are shown.
        val callsCount = callManager.myCalls.size + sipSessionsCount
        when {
            // With no calls, or with exactly one, the 10 s dismissal check is scheduled; it
            // finishes the screen only if no call is left by then. A single GSM call just shows
            // the list, while a single SIP call also updates the answer buttons.
            callsCount == 0 -> waitBeforeDismissingCaller()
            callsCount == 1 -> {
                if (callManager.myCalls.size == 1) {
                    findViewById<RecyclerView>(R.id.calls_list).visibility = View.VISIBLE
                } else {
                    multipleCallsOrSip()
                }
                waitBeforeDismissingCaller()
            }
            else -> multipleCallsOrSip()
        }

        callsAdapter?.notifyDataSetChanged()
        setAnswerInfoAvatar()
    }

    /**
     * Set up avatar for the incoming call
     */
    internal fun setAnswerInfoAvatar() {
        FL.i(TAG, "setAnswerInfoAvatar()::")
        // Works only while the answer panel is visible. It takes the telecom newCall or the SIP
        // session, depending on prefs.isGSMCall, and looks up that call's stored addressable.
        if (findViewById<View>(R.id.answerLayout).visibility == View.VISIBLE) {
            var addressable: Addressable? = null
            val call: Any? = if (prefs.isGSMCall) {
                callManager.newCall
            } else {
                SIPManager.instance?.getSessionByCallId(prefs.SIPcallerId)
            }
            if (call != null) {
                when (call) {
                    is SIPSession -> {
                        val callId = call.callId
                        addressable = checkIfAddressableNullAndSetAvatar(callId, addressable)
                        // Alternatives are only shown once the answer button is hidden
                        if (findViewById<ImageView>(R.id.answerCall).visibility != View.VISIBLE) {
                            // For SIP, alternative numbers appear only once the answer button is
                            // hidden; for telecom calls, only when the call is not incoming.
                            handleAlternativeNumbers(callId)
                        }
                    }
                    is android.telecom.Call -> {
                        val tempCallId = call.details.connectTimeMillis.toString()
                        addressable = checkIfAddressableNullAndSetAvatar(tempCallId, addressable)

                        if (!call.isIncoming()) {
                            handleAlternativeNumbers(tempCallId)
                        } else {
                            findViewById<RelativeLayout>(R.id.call_item_holder_alternatives).visibility = View.GONE
                        }
                    }
                }

                // The employee name of the stored addressable, or null, is passed as the number
                // line after checkForName.
                checkForName()
                callViewHandler.setCallNumber(addressable?.employeeName)
            }
        }
    }

    /**
     * @param id of an incoming call
     * @param addressablePassed for incoming call
     * @return addressable in callerIDService to  work with
     */
    private fun checkIfAddressableNullAndSetAvatar(id: String, addressablePassed: Addressable?): Addressable? {

        // Uses the stored addressable for id when one exists and shows its avatar. Otherwise it
        // shows the grey help icon and returns the passed-in value, which setAnswerInfoAvatar
        // passes as null.
        var addressable = addressablePassed
        if (callScreenHandler.callerIDS.containsKey(id)) {
            addressable = callScreenHandler.callerIDS[id]?.addressable

            if (null != addressable) {
                callViewHandler.setAvatar(addressable)
            } else {
                callViewHandler.setAvatar(R.drawable.ic_help_grey, "Default")
            }
        } else {
            callViewHandler.setAvatar(R.drawable.ic_help_grey, "Default")
        }
        return addressable
    }

    /**
     * @param id of an incoming call
     */
    private fun handleAlternativeNumbers(id: String) {
        // Shows the alternatives section only when an addressable is stored for id. Any exception
        // while building it is logged, and the section stays as it was.
        val addressable = callScreenHandler.getCallerIDValue(id, CallScreenHandler.TypeValue.ADDRESSABLE) as? Addressable

        if (addressable != null) {
            findViewById<RelativeLayout>(R.id.call_item_holder_alternatives).visibility = View.VISIBLE
            try {
                findViewById<AlternativesInDefaultDialerList>(R.id.call_item_alternatives_layout).removeAllViews()

                // Choosing an alternative number sets Flags.calling and presses decline. The
                // hang-up then schedules its main-screen check after 500 ms, while Flags.calling
                // stays true for 1500 ms, so startMainActivityWithData does nothing during that
                // check.
                val activityCommunicator = object : ActivityToFragmentCommunicationCallback {
                    override fun sendData(value: String) {
                        Flags.calling = true
                        findViewById<ImageView>(R.id.declineCall).callOnClick()
                        Handler().postDelayed({ Flags.calling = false }, 1500)
                    }
                }


                findViewById<AlternativesInDefaultDialerList>(R.id.call_item_alternatives_layout).addAllTelephoneAddresses(this, addressable, id, activityCommunicator)

                // Adds a to-do for the addressable's OID; the !! assumes the stored addressable
                // has an OID.
                findViewById<TextView>(R.id.call_item_alternatives_todo).setOnClickListener { onClickTODO(addressable.oid!!) }
                SetDropDownForAlternatives(
                        findViewById(R.id.call_item_alternatives_layout),
                        findViewById(R.id.call_item_alternatives_title),
                        findViewById(R.id.call_item_alternatives_title_dropdown))
            } catch (e: Exception) {
                FL.e(TAG, "handleAlternativeNumbers()::Failed: ${e.localizedMessage}")
            }
        } else {
            findViewById<RelativeLayout>(R.id.call_item_holder_alternatives).visibility = View.GONE
        }
    }

    /**
     * Method used to return the phone number
     *
     * @return String
     */
    internal fun getPhoneCall(): String {
        // Strips the tel: prefix and an encoded leading '+'. For example, "tel:%2B491234" gives
        // "491234". With no current call the handle is null and its toString() gives "null".
        val currentCall = callManager.currentCall
        val handle = currentCall?.details?.handle

        val pbxCallerId = handle.toString().replace("tel:%2B", "").replace("tel:", "")
        val currentCallNumber = pbxCallerId.trim()
        FL.i(TAG, "getPhoneCall()::currentCallNumber = $currentCallNumber")

        return currentCallNumber
    }

    /**
     * Shows the list and re-checks the answer buttons for the newest call.
     */
    private fun multipleCallsOrSip() {
        findViewById<RecyclerView>(R.id.calls_list).visibility = View.VISIBLE
        updateViewFor1Call()
    }

    /**
     * This part will be called on sip call and in case of only 1 gsm call
     */
    internal fun updateViewFor1Call() {
        // Shows the answer button for an incoming telecom call or a ringing incoming SIP session.
        // It hides the button for a connecting or dialing telecom call, or a SIP session past
        // ringing. In all other cases it leaves the buttons unchanged.
        val currentSIPSession = SIPManager.instance?.getSessionByCallId(prefs.SIPcallerId)
        if (callManager.newCall?.isIncoming() == true ||
                currentSIPSession != null && currentSIPSession.stateMachine.state == State.RINGING && !currentSIPSession.isOutgoing) {
            handleUIIncomingCallVibrationAndButtonsVisible(View.VISIBLE)
        } else {
            // Only the telecom connecting or dialing states re-show the caller panel; a SIP
            // session past ringing just hides the answer button.
            if (callManager.newCall?.toGsmCall(this)?.status == Status.CONNECTING ||
                    callManager.newCall?.toGsmCall(this)?.status == Status.DIALING || currentSIPSession != null && currentSIPSession.stateMachine.state != State.RINGING) {
                handleUIIncomingCallVibrationAndButtonsVisible(View.GONE)

                if (callManager.newCall?.toGsmCall(this)?.status == Status.CONNECTING || callManager.newCall?.toGsmCall(this)?.status == Status.DIALING) {
                    setAnswerInformationVisible(true)
                }
            }
        }
    }

    /**
     * Only VISIBLE and GONE are handled; VISIBLE also fills the caller panel first.
     */
    private fun handleUIIncomingCallVibrationAndButtonsVisible(visible: Int) {
        when (visible) {
            View.VISIBLE -> {
                setAnswerInformationVisible(true)
                findViewById<ImageView>(R.id.answerCall).visibility = View.VISIBLE
            }
            View.GONE -> findViewById<ImageView>(R.id.answerCall).visibility = View.GONE
        }
    }

    /**
     * Show caller info to inform users who they're talking to
     *
     * @param show boolean
     */
    internal fun setAnswerInformationVisible(show: Boolean) {
        FL.i(TAG, "ADD_CALLS setAnswerInformationVisible")
        // Showing the panel goes through checkForName, which decides the panel visibility from the
        // call's state; hiding it takes effect at once.
        if (show) {
            // set up the name of the incoming caller
            checkForName()
        } else {
            findViewById<View>(R.id.answerLayout).visibility = View.GONE
        }
    }

    /**
     * If caller is recognised then set the name of the caller in the bottom
     * sliding window
     */
    private fun checkForName() {

        // Fills the caller panel. For telecom calls it uses the NAME entry keyed by connect time,
        // the contact name, and the PBX match of the number. For SIP it uses the NAME entry keyed
        // by call ID and the session's remote data. Stored names in the form "name  ➔  landline"
        // are split across the name and landline views.
        FL.i(TAG, "checkForName()::")
        findViewById<TextView>(R.id.call_item_number_remote).visibility = View.VISIBLE

        val currentCall = callManager.currentCall
        val isGSMCall = prefs.isGSMCall

        // The telecom branch needs both prefs.isGSMCall and a current call; otherwise the SIP
        // branch runs, even for GSM. Exceptions in the telecom branch are only logged.
        if (isGSMCall && currentCall != null) {
            try {
                val call = callManager.newCall ?: currentCall
                val phoneCall = getPhoneCall()
                val name = call.toGsmCall(this@IncomingCallActivity).displayName ?: phoneCall
                val callerInformation = callManager.getContactName(name, applicationContext)

                // A stored NAME wins over the contact lookup. For example, "X  ➔  Y" shows name X
                // with landline Y, and "X" alone hides the landline row.
                val value = callScreenHandler.getCallerIDValue(call.details.connectTimeMillis.toString(), CallScreenHandler.TypeValue.NAME) as? String
                if (null != value) {
                    // check if it has a landline
                    if (value.contains("  ➔  ")) {
                        callViewHandler.setCallName(value.split("  ➔  ")[0])
                        findViewById<RelativeLayout>(R.id.answerLandLineLayout).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.answerLandLineTV).text = value.split("  ➔  ")[1]
                    } else {
                        callViewHandler.setCallName(value)
                        findViewById<RelativeLayout>(R.id.answerLandLineLayout).visibility = View.GONE
                    }
                } else {
                    callViewHandler.setCallName(callerInformation)
                    findViewById<RelativeLayout>(R.id.answerLandLineLayout).visibility = View.GONE
                }

                val pbxCallerId = prefs.pbxCallerId
                FL.i(TAG, "checkForName()::pbxCallerId = $pbxCallerId")
                // substring(1) drops the first character before the match; an empty phone number
                // counts as no match. When there is no PBX match, the call is shown as a private
                // contact.
                if (pbxCallerId != null && phoneCall.isNotEmpty() && pbxCallerId.contains(phoneCall.substring(1))) {
                    // A matching PBX number shows the stored NUMBER, an empty stored one, or the
                    // call's display name or phone number. Without a match, the unknown-person
                    // avatar and the private-contact label are shown.
                    var valueNumber = callScreenHandler.getCallerIDValue(call.details.connectTimeMillis.toString(), CallScreenHandler.TypeValue.NUMBER) as? String
                    if (valueNumber != null) {
                        if (valueNumber.isEmpty()) {
                            // An empty stored number is shown as "via Ixrivik" instead of a blank
                            // line.
                            valueNumber = "via Ixrivik"
                        }
                        callViewHandler.setCallNumber(valueNumber)
                    } else {
                        val callDisplayName = call.toGsmCall(this@IncomingCallActivity).displayName
                        callViewHandler.setCallNumber(callDisplayName ?: getPhoneCall())
                    }
                } else {
                    // Replaces any avatar set earlier in this pass.
                    callViewHandler.setAvatar(R.drawable.unknown_person, "Unknown Person")
                    callViewHandler.setCallNumber(getString(R.string.private_contact))
                }

                // The panel stays visible only while the call is connecting, dialing or ringing.
                if (call.toGsmCall(this@IncomingCallActivity).status == Status.CONNECTING || call.toGsmCall(this@IncomingCallActivity).status == Status.DIALING || call.toGsmCall(this@IncomingCallActivity).status == Status.RINGING) {
                    findViewById<View>(R.id.answerLayout).visibility = View.VISIBLE
                } else {
                    findViewById<View>(R.id.answerLayout).visibility = View.GONE
                }
            } catch (e: Exception) {
                FL.i(TAG, "checkForName()::Failed: ${e.localizedMessage}")
            }
        } else {
            // SIP branch: nothing changes when no session matches prefs.SIPcallerId.
            val currentSIPSession = SIPManager.instance?.getSessionByCallId(prefs.SIPcallerId)

            currentSIPSession?.let { session ->
                val value = callScreenHandler.getCallerIDValue(session.callId, CallScreenHandler.TypeValue.NAME) as? String
                // Only the part before "  ➔  " is used as the name; the landline part is handled
                // further down.
                if (null != value) {
                    var name = value
                    if (name.contains("  ➔  ")) {
                        name = name.split("  ➔  ")[0]
                    }
                    callViewHandler.setCallName(name)
                } else {
                    val remoteName = session.remoteName
                    if (!remoteName.isNullOrEmpty()) {
                        // A remote name of "0000000000" is shown as anonymous, and an empty one
                        // leaves the name unchanged.
                        val name = if (!remoteName.contentEquals("0000000000")) {
                            remoteName
                        } else {
                            getString(R.string.anonymous)
                        }
                        callViewHandler.setCallName(name)
                        findViewById<RelativeLayout>(R.id.answerLandLineLayout).visibility = View.GONE
                    }
                }

                // The remote handle is set first and then passed again with the stored
                // addressable's employee name, so the second call comes last.
                val remoteNumber = session.remoteHandle
                if (!remoteNumber.isNullOrEmpty()) {
                    callViewHandler.setCallNumber(remoteNumber)
                }

                val addressable = callScreenHandler.getCallerIDValue(session.callId, CallScreenHandler.TypeValue.ADDRESSABLE) as? Addressable
                callViewHandler.setCallNumber(addressable?.employeeName)

                // The panel hides once the session is connected, whatever the NAME entry holds.
                if (session.isConnected) {
                    findViewById<View>(R.id.answerLayout).visibility = View.GONE
                } else {
                    findViewById<View>(R.id.answerLayout).visibility = View.VISIBLE
                }

                // The landline row is changed only when a NAME entry exists; without one it keeps
                // its earlier state, except when a remote name was set above.
                if (value != null) {
                    if (value.contains("  ➔  ")) {
                        findViewById<RelativeLayout>(R.id.answerLandLineLayout).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.answerLandLineTV).text = value.split("  ➔  ")[1]
                    } else {
                        findViewById<RelativeLayout>(R.id.answerLandLineLayout).visibility = View.GONE
                    }
                }
            }
        }
        // Runs after both branches, so the number row is checked against the final name.
        callViewHandler.hideNumberViewIfEqualsToNameOrPBX()
    }

    /**
     * Prepares the large caller avatar without a status badge or rounded corners.
     */
    private fun setCorrectStateAvatarStatusIcon() {
        findViewById<AvatarWithStatusIcon>(R.id.call_item_avatar).hideStatus()
        findViewById<AvatarWithStatusIcon>(R.id.call_item_avatar).removeRoundnessAvatar(R.dimen.avatar_size_very_large)
    }

    /**
     * Set up the onclick listeners for View elements
     */
    private fun initOnClickListeners() {
        // Keypad codes 0–9 are digits, 10 is '*' and 11 is '#', the same codes onKeyUp produces.
        findViewById<ImageButton>(R.id.calls_button_keypad).setOnClickListener { toggleKeypad() }
        findViewById<ImageButton>(R.id.call_item_icon_speaker).setOnClickListener { toggleSpeaker() }
        findViewById<ImageButton>(R.id.call_item_icon_mute).setOnClickListener { toggleMute() }
        findViewById<ImageButton>(R.id.call_item_icon_contact).setOnClickListener { call() }
        findViewById<ImageButton>(R.id.call_item_icon_calendar).setOnClickListener { calendar() }
        findViewById<Button>(R.id.btnNumpad1).setOnClickListener { pressed(1) }
        findViewById<Button>(R.id.btnNumpad2).setOnClickListener { pressed(2) }
        findViewById<Button>(R.id.btnNumpad3).setOnClickListener { pressed(3) }
        findViewById<Button>(R.id.btnNumpad4).setOnClickListener { pressed(4) }
        findViewById<Button>(R.id.btnNumpad5).setOnClickListener { pressed(5) }
        findViewById<Button>(R.id.btnNumpad6).setOnClickListener { pressed(6) }
        findViewById<Button>(R.id.btnNumpad7).setOnClickListener { pressed(7) }
        findViewById<Button>(R.id.btnNumpad8).setOnClickListener { pressed(8) }
        findViewById<Button>(R.id.btnNumpad9).setOnClickListener { pressed(9) }
        findViewById<Button>(R.id.btnNumpadAsterix).setOnClickListener { pressed(10) }
        findViewById<Button>(R.id.btnNumpad0).setOnClickListener { pressed(0) }
        findViewById<Button>(R.id.btnNumpadHash).setOnClickListener { pressed(11) }
    }

    /**
     * Limit the width of the layout to 1080 pixels
     */
    private fun checkLayoutResize() {
        // Caps the root width at 1080 px when it is wider; narrower layouts are left unchanged.
        val root = findViewById<ConstraintLayout>(R.id.layout)
        if (root.width > 1080) {
            val params = root.layoutParams
            params.width = 1080
            root.layoutParams = params
        }
    }

    /**
     * Register a broadcast receiver to check when the call has ended
     */
    private fun registerBroadcastReceiverToKillActivityIfCallEnded() {
        // The listed actions are delivered to killActivityBroadcastReceiver through the local
        // broadcast manager; onDestroy unregisters it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this)
        val filter = IntentFilter()
        filter.addAction(Flags.NO_INTERNET)
        filter.addAction(Flags.RESET_AUDIO_STATE)
        filter.addAction(Flags.HAS_INTERNET)
        // These two literal actions match the strings broadcastHeadsetAction sends.
        filter.addAction("incoming.answer")
        filter.addAction("ongoing.toggle.mute")
        filter.addAction(Flags.CLOSE_INCOMING_ACTIVITY)
        filter.addAction(Flags.STOP_ANIMATIONS)
        filter.addAction(Flags.SET_MUTE)
        filter.addAction(Flags.UPDATE_CALLS)
        filter.addAction(Flags.AVATAR)
        filter.addAction(Flags.ADD_CALLS)
        filter.addAction(Flags.ADD_CALLS_SIP)
        filter.addAction(Flags.ADD_CALLS_SIP_INCOMING)
        filter.addAction(Flags.REMOVE_CALLS)
        filter.addAction(Flags.REMOVE_CALLS_ANSWER_VIEW)
        filter.addAction(Flags.STOP_CALLING_SIP)
        filter.addAction(Flags.SIP_ERROR_SETTINGS)
        filter.addAction(Flags.HANGUP_GSM_BROADCAST)
        // This is registered with the local broadcast manager and unregistered in onDestroy.
        mLocalBroadcastManager?.registerReceiver(killActivityBroadcastReceiver, filter)
    }

    /**
     * Extract the given data from the intent bundle
     * when being 1st time called
     */
    private fun extractDataFromIntentBundle() {
        // No extras means a telecom call: prefs.isGSMCall is set and the answer buttons are
        // updated. With extras, each SIP key triggers its own step, and several steps may run in
        // order.
        val bundle = intent.extras
        if (bundle != null) {
            for (key in bundle.keySet()) {
                FL.i(TAG, "Extras will be: $key / ${bundle.get(key)}")
            }

            // Incoming SIP call - even if no string
            if (bundle.containsKey(SIPManager.PARAM_CALL_NAME)) {
                // The mere presence of the call-name key marks an incoming SIP call, even if its
                // value is empty.
                incomingSIPCall()
            } else {
                updateViewFor1Call()
            }

            // For an outgoing SIP call, the name and handle come straight from the session; both
            // may be null when no session matches.
            if (bundle.containsKey(SIPManager.PARAM_CALL_ID)) {
                val callId = bundle.getString(SIPManager.PARAM_CALL_ID)
                if (bundle.containsKey(SIPManager.PARAM_OUTGOING)) {
                    val call = SIPManager.instance?.getSessionByCallId(callId)
                    callViewHandler.setCallName(call?.remoteName)
                    callViewHandler.setCallNumber(call?.remoteHandle)
                }
                setAnswerInformationVisible(true)
            }

            if (bundle.containsKey(SIPManager.PARAM_UPDATE_SIP)) {
                dataFromBundleUpdateSIP()
            }

            // An answer request first sets up the SIP call and then answers it, so the screen can
            // answer without a tap.
            if (bundle.containsKey(SIPManager.PARAM_ANSWER_SIP)) {
                dataFromBundleUpdateSIP()
                answerCall()
            }
        } else {
            prefs.isGSMCall = true
            updateViewFor1Call()
        }
    }

    /**
     * Order: fill the panel, register the SIP call and fetch its caller data, then show the answer
     * button.
     */
    private fun dataFromBundleUpdateSIP() {
        setAnswerInformationVisible(true)
        addCallSIP()
        incomingSIPCall()
    }

    /**
     * Incoming SIP call - show the answer button
     */
    internal fun incomingSIPCall() {
        // Marks the call as SIP before the answer button is shown, so answer and decline act on
        // the SIP session.
        prefs.isGSMCall = false
        handleUIIncomingCallVibrationAndButtonsVisible(View.VISIBLE)
    }


    /**
     * The screen can show over the lock screen, turn the display on and dismiss the keyguard.
     */
    private fun wakeUpDeviceWhenWindowShown() {
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                or WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
    }

    /**
     * Immediately stop the call and
     * disconnect from the caller
     */
    fun hangUpTheCall() {
        // For a telecom call, any dialing call becomes the current call before cancelCall runs.
        // Otherwise the SIP call in prefs.SIPcallerId is hung up and isGSMCall goes back to true.
        // In both cases, 500 ms later the screen checks whether any call is left.
        setAnswerInformationVisible(false)
        if (prefs.isGSMCall && callManager.currentCall != null) {
            // Clearing newCall first stops later panel updates from describing the rejected call.
            callManager.newCall = null
            val activeCall = callManager.dialingCall
            if (activeCall != null) {
                callManager.currentCall = activeCall
            }
            callManager.cancelCall()
            callsAdapter?.notifyDataSetChanged()
        } else {
            prefs.isGSMCall = true
            hangupSIP(prefs.SIPcallerId)
        }
        // The delay gives the hang-up time to take effect before the call count is checked.
        Handler().postDelayed({ checkForCallsAndIfNoChangeToMainActivity() }, 500)
    }

    /**
     * Wait for 10 seconds before dismissing caller
     */
    private fun waitBeforeDismissingCaller() {
        // Each call adds another pending check; onPause removes all of them.
        handlerDismiss.postDelayed({ checkForCallsAndIfNoChangeToMainActivity() }, 10000)
    }

    /**
     * Check sip and gsm calls
     */
    internal fun checkForCallsAndIfNoChangeToMainActivity() {
        // Finishes only when no GSM call and no active or connecting SIP call remain. The caller
        // ID map is cleared and navigation is reset to DO_NOTHING first.
        if (callManager.numberOfActiveGSMCalls() == 0 && (SIPManager.instance?.numberOfActiveOrConnectingCalls
                        ?: 0) == 0) {
            callScreenHandler.removeHashmapData()
            MainActivity.navigateTo = NavigationFromCall.DO_NOTHING
            // The main screen is opened only if no SIP call was added during this screen's life.
            if (justStarted) {
                startMainActivityWithData()
            }
            justStarted = false
            finish()
        }
    }

    /**
     * User has answered call
     */
    internal fun answerCall() {
        // For a telecom call, the incoming tag is stored under newCall's connect-time key before
        // newCall is cleared, because clearing it first would lose that key. A SIP answer needs a
        // network connection; without one, an error dialog is shown and nothing else happens.
        if (prefs.isGSMCall && callManager.currentCall != null) {
            // just add incoming tag to the new call
            if (callManager.newCall != null && callManager.newCall!!.isIncoming()) {
                callScreenHandler.addCallerIDData(callManager.newCall!!.details.connectTimeMillis.toString(), CallScreenHandler.TypeValue.INCOMING, true)
            }

            callManager.newCall = null
            callManager.acceptCall()
            findViewById<ImageView>(R.id.answerCall).visibility = View.GONE
        } else {
            if (!App.hasInternetConnection(this)) {
                val title = getString(R.string.error_dialog_title_no_network_connection)
                val message = getString(R.string.error_message_no_network_connection)
                DialogOk.newInstance(title, message).show(this)
                return
            }
            // After sending the SIP answer, isGSMCall is reset to true, the same reset the SIP
            // hang-up path uses.
            prefs.isGSMCall = true
            SIPBroadcastReceiver.sendAnswerCallBroadcast(this@IncomingCallActivity, prefs.SIPcallerId)
        }
        setAnswerInformationVisible(false)

        // A null session lets checkIfShouldHoldCalls hold the other calls whenever Flags.notToHold
        // is set.
        checkIfShouldHoldCalls(null)

        // On the legacy audio path, the speaker is switched on after 1000 ms and the icon follows
        // through legacyCallback.
        if (Flags.useLegacyAudio) {
            legacyCallAudioHandler?.setSpeakerDelayed(1000, true, legacyCallback)
        }
    }

    /**
     * Flags.notToHold is used once: it is cleared at the end whether or not anything was held.
     * Holding happens only with a SIP manager, at least one session, and either no session or an
     * outgoing one.
     */
    private fun checkIfShouldHoldCalls(sipSession: SIPSession?) {
        val advancedSipManager = SIPManager.instance
        val sessionToAnswerId = Flags.notToHold
        // In case there is a sessions to hold - when answering a call if needed!
        if (advancedSipManager != null && sessionToAnswerId != null && advancedSipManager.sessionCount > 0) {
            if (sipSession == null || sipSession.isOutgoing) {
                // Every SIP session except the one in Flags.notToHold is held, and every telecom
                // call as well.
                advancedSipManager.holdAllExceptCallID(sessionToAnswerId) // not holding the current call
                //in case GSM call is still calling
                callManager.holdAllCalls()
            }
        }
        Flags.notToHold = null
    }

    /**
     * Implementation of the Speaker button
     */
    private fun toggleSpeaker() {
        // On ChromeBooks the speaker cannot be switched here, so a dialog explains this and offers
        // a help page. The legacy path toggles through LegacyCallAudioHandler. Otherwise the next
        // supported route is chosen.
        if (Flags.isChromeBook) {
            val headLine = getString(R.string.chromebook_speaker_title)
            val bodyText = getString(R.string.chromebook_speaker_subtitle)
            val positiveButton = getString(R.string.ok)
            val negativeButton = getString(R.string.communication_read_more)

            DialogOkCancel.newInstance(headLine, bodyText, positiveButton, negativeButton)
                    .setCancelClickListener(object : DialogOkCancel.DialogCancelClickListener {
                        override fun onDialogCancelClick() {
                            FL.i(TAG, "More details pressed")
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/chromebook/answer/10045949?hl=en"))
                            if (intent.resolveActivity(packageManager) != null) {
                                startActivity(intent)
                            }
                        }
                    })
                    .show(this)
        } else {
            if (Flags.useLegacyAudio) {
                legacyCallAudioHandler.legacyToggleSpeaker(legacyCallback)
            } else {
                // Steps to the next route and wraps around. For example, with routes [earpiece,
                // speaker, Bluetooth] and Bluetooth current (index 2), next is 3, which equals the
                // size, so the earpiece is chosen.
                val currentIndex = supportedAudioRoutes.indexOf(audioRoute)
                if (currentIndex >= 0) {
                    var next = currentIndex + 1
                    next = if (next == supportedAudioRoutes.size) 0 else next
                    updateAudioRoute(supportedAudioRoutes[next])
                } else {
                    FL.e(TAG, "Current audio route is invalid: ${CallAudioState.audioRouteToString(audioRoute)}")
                }
            }
        }
        ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALLS_SPEAKER_TOUCHED)
    }

    /**
     * Set the audio mute property
     */
    fun toggleMute() {
        // The icon and willMute follow the local flag; a mute change made elsewhere does not
        // update it.
        if (muted) {
            callManager.willMute(false)
            findViewById<ImageButton>(R.id.call_item_icon_mute).setImageResource(R.drawable.mute_white_inactive)
        } else {
            callManager.willMute(true)
            findViewById<ImageButton>(R.id.call_item_icon_mute).setImageResource(R.drawable.mute_white_active)
        }
        muted = !muted
    }

    /**
     * Toggle keypad to show/hide
     */
    fun toggleKeypad() {
        ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALLS_KEYPAD_TOUCHED)
        resources.getDrawable(R.drawable.keypad_show, theme)
                .setTint(resources.getColor(R.color.white, theme))

        // The button's tag holds "on" or "off". Only "off" opens the keypad; any other value
        // closes it, and the tag is flipped to match.
        val currentObject = findViewById<ImageButton>(R.id.calls_button_keypad).tag.toString()

        val on = currentObject.contentEquals("off")
        findViewById<ImageButton>(R.id.calls_button_keypad).setImageResource(if (on) R.drawable.keypad_hide else R.drawable.keypad_show)
        findViewById<ImageButton>(R.id.calls_button_keypad).tag = if (on) "on" else "off"

        if (on) {
            findViewById<TableLayout>(R.id.keypadContainer).visibility = View.VISIBLE
        } else {
            findViewById<TableLayout>(R.id.keypadContainer).visibility = View.GONE
        }
    }

    /**
     * Process the numbers from 0 - # and other values
     *
     * @param pressedObject Integer
     */
    fun pressed(pressedObject: Int?) {
        ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALLS_NUMBER_TOUCHED)

        val pressed = pressedObject

        // Each active or connecting SIP session that is not on hold receives the DTMF code. A
        // telecom call also gets a local tone.
        SIPManager.instance?.let {
            if (it.numberOfActiveOrConnectingCalls > 0) {
                for (session in it.activeOrConnectingCalls) {
                    if (!session.isOnHold) {
                        it.sendDTMF(session, pressed)
                    }
                }
            }
        }

        if (callManager.currentCall != null) {
            when (pressed) {
                10 -> {
                    playDTMF('*')
                }
                11 -> {
                    playDTMF('#')
                }
                else -> {
                    // Digits use the first character of their string, so codes 0–9 map to '0'–'9'.
                    playDTMF(pressed!!.toString()[0])
                }
            }
        }
    }

    /**
     * Enable DTMF
     *
     * @param value char
     */
    fun playDTMF(value: Char) {
        // The tone plays on the current telecom call and is stopped 250 ms later, if a call still
        // exists then.
        FL.i("DTMF", "DTMF char is: $value")
        val call = callManager.currentCall
        if (call != null) {
            call.playDtmfTone(value)
        }
        // stop the tone after 250ms
        Handler().postDelayed({ if (callManager.currentCall != null) callManager.currentCall!!.stopDtmfTone() }, 250)
    }

    /**
     * Pick a contact to call
     */
    fun call() {
        // The picked contact comes back in onActivityResult under the PICK_CONTACT request code.
        startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT)
    }

    /**
     * Open the settings page
     */
    fun settings() {
        // Sets MainActivity.navigateTo before the main screen is started, as every navigation
        // helper in this class does.
        MainActivity.navigateTo = NavigationFromCall.NAVIGATE_SETTINGS
        startMainActivityWithData()
    }

    /**
     * Navigate to the calendar
     */
    fun calendar() {
        // Without a login, the device's calendar editor is opened with an empty event instead of
        // the in-app calendar.
        if (prefs.isAuthenticated) {
            MainActivity.navigateTo = NavigationFromCall.NAVIGATE_CALENDAR
            startMainActivityWithData()
        } else {
            val insertCalendarIntent = Intent(Intent.ACTION_EDIT)
            insertCalendarIntent.type = "vnd.android.cursor.item/event"
            startActivity(insertCalendarIntent)
        }
    }

    /**
     * Always unregisters the receiver and clears the foreground flag. Only when no call remains
     * does it also clear the caller ID map, abort the connection service's connections, reset
     * audio state and cancel the incoming-call notification.
     */
    override fun onDestroy() {
        super.onDestroy()
        mLocalBroadcastManager?.unregisterReceiver(killActivityBroadcastReceiver)
        startActivityPressed = false
        Flags.inForeground = false
        // If GSM call has ended
        if (callManager.numberOfActiveGSMCalls() == 0 && (SIPManager.instance?.numberOfActiveOrConnectingCalls
                        ?: 0) == 0) {
            Log.i("Call", "Call ONDESTROY AVATAR2")
            //clear pair values as we are going to be finished
            callScreenHandler.removeHashmapData()
            // Abort Voip connection
            IxrivikConnectionService.abortAllConnections()
            // reset audio state
            audioRoute = 0
            // Starting again from an empty list ensures toggleSpeaker waits for the next
            // audio-state update.
            supportedAudioRoutes.clear()

            // Cancel incoming call notifications
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(Flags.incomingCallNotificationID)
        }
        FL.i("Call", "Call in list destroy clear")
    }

    /**
     * Shift back to the previous activity
     */
    protected fun startMainActivityWithData() {
        // Does nothing after an earlier start or while Flags.calling is set. A logged-in user gets
        // MainActivity with CLEAR_TOP and this screen's action, data and extras; otherwise the
        // screen just finishes.
        if (!startActivityPressed && !Flags.calling) {
            startActivityPressed = true
            FL.d("Call", "Call Activity startMainActivityWithData")
            if (prefs.isAuthenticated) {
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                val incomingIntent = this.intent
                intent.action = incomingIntent.action
                intent.data = incomingIntent.data
                val extras = incomingIntent.extras
                if (extras != null) {
                    intent.putExtras(extras)
                }
                startActivity(intent)
                finish()
            } else {
                finish()
            }
        }
    }

    /**
     * The route is sent to both the connection service and CallManager, so SIP and telecom calls
     * share one output.
     */
    internal fun updateAudioRoute(newRoute: Int) {
        IxrivikConnectionService.updateAudioRoute(newRoute)
        // For GSM calls we must do the same!
        callManager.updateAudioRoute(newRoute)
    }

    /**
     * Channel listener interface method implementation
     *
     * @param call
     * @param pressedStatus
     */
    override fun onClick(call: android.telecom.Call, pressedStatus: Int) {
        // Hold all SIP calls and the other GSM calls
        if (pressedStatus == Flags.HOLD_GSM) {
            // Tapping hold on a telecom call first holds every SIP session, then holds every other
            // telecom call. The tapped call is made current and toggled: an active call is held,
            // and any other state is unheld.
            SIPManager.instance?.let {
                if (it.sessionCount > 0) {
                    it.holdAllExceptCallID(null) // Holding all sip calls
                }
            }

            var currentCall: android.telecom.Call? = null
            FL.i(TAG, "Audio! calls are: ${callManager.myCalls.size}")
            callManager.myCalls.forEach {
                if (call == it) {
                    callManager.updateCall(call)
                    FL.i(TAG, "Audio! call IS: ${call.toGsmCall(this@IncomingCallActivity).displayName}")
                    currentCall = call
                } else {
                    // Hold all other Gsm calls
                    it.hold()
                }
            }

            if (currentCall != null && currentCall!!.state == android.telecom.Call.STATE_ACTIVE) {
                currentCall!!.hold()
            } else
                currentCall?.unhold()
            callsAdapter?.notifyDataSetChanged()
            FL.d(TAG, "onClick()::HOLD_GSM")
        } else if (pressedStatus == Flags.HANGUP_GSM) {
            // Cancels the tapped telecom call; after 500 ms the list is rebuilt and the screen
            // finishes if no call is left.
            callManager.cancelCall(call)
            Handler().postDelayed({
                updateCalls()
                checkForCallsAndIfNoChangeToMainActivity()
            }, 500)
            FL.d(TAG, "onClick()::HANGUP_GSM")
        }
    }


    /**
     * A SIP list item tap toggles that session's hold state.
     */
    override fun onClickSIP(value: String) {
        onHold(value)
    }

    override fun onStartChat(addressable: Addressable) {
        MainActivity.navigateTo = NavigationFromCall.NAVIGATE_CHAT_SPECIFIC
        MainActivity.addressableToChat = addressable
        startMainActivityWithData()
    }

    /**
     * Marks the addressable chattable when a chat session is fetched and not chattable on failure.
     * Only the failure path refreshes the adapter.
     */
    override fun onFetchSession(addressable: Addressable) {
        addressable.oid?.let { oid ->
            addressableViewModel.setOid(oid, null)
            compositeDisposable.addAll(addressableViewModel.fetchChatSession()
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(Action {
                        addressable.chattable = true
                    }, Consumer<Throwable> { throwable ->
                        addressable.chattable = false
                        callsAdapter?.notifyDataSetChanged()
                        Log.e(TAG, "fetchChatSession()::Failed: ${throwable.asRetrofitException()}")
                    }))
        }
    }

    /**
     * Adds a to-do for the OID and shows a short confirmation snackbar, or an error snackbar on
     * failure.
     */
    override fun onClickTODO(value: String) {
        compositeDisposable.addAll(toDoViewModel.createItem(value)
                .subscribe(Action {
                    val snackbar = Snackbar()
                    snackbar.make(this@IncomingCallActivity, findViewById<CoordinatorLayout>(R.id.myCoordinatorLayout), R.string.added_to_todo, -1).show()
                }, Consumer<Throwable> {
                    val snackbar = ErrorSnackbar()
                    snackbar.make(this@IncomingCallActivity, findViewById<CoordinatorLayout>(R.id.myCoordinatorLayout), R.string.error_message_add_todo, 0).show()
                }))
    }

    override fun onClickNewCall() {
        newCall()
    }

    /*SIP CALLS HANDLING*/

    override fun onAnswer(callId: String) {
        // The panel hides before the answer is sent, so it does not linger while the session
        // connects.
        setAnswerInformationVisible(false)
        SIPManager.instance?.answerCallFromSIPHandler(callId)
    }

    override fun onHangup(callId: String) {
        setAnswerInformationVisible(false)
        hangupSIP(callId)
    }

    /**
     * Refreshes the list right away and again after 8 s, then hangs up. A return code of 0 or -2
     * is treated as success, and 0 is also used when there is no SIP manager; any other code shows
     * an error dialog that includes the code. Any conference dialog is dismissed.
     */
    internal fun hangupSIP(callId: String?) {
        FL.i(TAG, "onHangup Pressed")
        // Update the value of incoming view
        updateOnCallRejectedOrAnswered()
        val rc: Int = SIPManager.instance?.hangupCall(callId) ?: 0
        if (rc != 0 && rc != -2) {
            try {
                DialogError.newInstance(this, getString(R.string.error_failed_hangup) + rc).show(this)
                FL.e(TAG, "Failed to hang up call: ${callId!!}")
            } catch (e: Exception) {
                FL.e(TAG, "Failed to hang up call Error: ${e.message}")
            }
        }
        removeConferenceDialog(callId)
    }

    /**
     * Update the incoming call view
     */
    internal fun updateOnCallRejectedOrAnswered() {
        // The immediate refresh shows the change at once, and the 8 s one picks up the session's
        // final state. Removing pending callbacks first also drops any 3 s refresh loop.
        setAnswerInformationVisible(false)
        updateCalls()
        // Update calls after reject
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ updateCalls() }, 8000)
    }

    /**
     * Show call on hold
     */
    override fun onHold(callId: String) {
        // Resuming a held session first holds every other SIP session and every telecom call.
        // After a successful toggle, isOnHold is read again: when it is true and the current
        // telecom call is holding, that call is resumed.
        SIPManager.instance?.let {
            it.getSessionByCallId(callId)?.let { session ->
                FL.d(TAG, "onHold():: <<<")
                // When resuming a call on hold, hold all the other calls
                if (session.isOnHold) {
                    FL.d(TAG, "onHold()::$callId")
                    SIPManager.instance?.holdAllExceptCallID(callId)
                    //in case GSM call is still calling
                    callManager.holdAllCalls()
                }

                // A failed hold or unhold shows a toast and changes nothing else.
                if (SIPManager.instance?.holdCall(callId, !session.isOnHold) != true) {
                    Toast.makeText(this, "Failed to (un)hold the call", Toast.LENGTH_LONG).show()
                    FL.e(TAG, "onHold()::Failed to (un)hold call = $callId")
                } else {
                    FL.i(TAG, "onHold()::Successfully (un)hold call = $callId")
                    if (session.isOnHold) {
                        if (callManager.currentCall != null && callManager.currentCall!!.state == android.telecom.Call.STATE_HOLDING) {
                            callManager.currentCall?.unhold()
                            FL.e(TAG, "onHold()::Unhold GSM call")
                        } else {
                            FL.w(TAG, "onHold()::Skipping GSM call check")
                        }
                    } else {
                        FL.w(TAG, "onHold()::Skipping GSM call check")
                    }
                }
                FL.d(TAG, "onHold():: >>>")
            }
        }
    }

    /**
     * Mute call
     */
    override fun onMute(callId: String) {
        // Toggles the session's mute state through SIPManager and shows a toast if that fails.
        SIPManager.instance?.let {
            it.getSessionByCallId(callId)?.let { session ->
                if (!it.muteCall(callId, !session.isMuted)) {
                    Toast.makeText(this, "Failed to (un)mute the call", Toast.LENGTH_LONG).show()
                    FL.e(TAG, "Failed to (un)mute call: ${callId!!}")
                }
            }
        }
    }

    /**
     * Transfer the given call
     */
    override fun onTransfer(callId: String) {
        // Only a connected session can be transferred, and it is held first. With a single active
        // call the user goes to the phone screen to dial the target; otherwise a dialog lists the
        // other calls.
        SIPManager.instance?.let { advancedSipManager ->

            // Check if we have sessions
            val sipSessionToTransfer = advancedSipManager.getSessionByCallId(callId)
            if (sipSessionToTransfer != null && sipSessionToTransfer.isConnected) {
                // Hold first sip call
                advancedSipManager.holdCall(callId, true)

                if (advancedSipManager.numberOfActiveOrConnectingCalls == 1) {
                    newCall()
                } else {
                    showDialogToTransfer(callId)
                }
            } else {
                DialogError.newInstance(this, getString(R.string.calls_title_no_active_calls)).show(this)
            }
        }
    }

    /**
     * Create a conference
     */
    override fun onConference(callId: String) {

        // A conference needs a connected session; otherwise the no-active-calls error is shown.
        val session = SIPManager.instance?.getSessionByCallId(callId)
        if (session != null && session.isConnected) {
            conference(session)
        } else {
            DialogError.newInstance(this, getString(R.string.calls_title_no_active_calls)).show(this)
        }
    }

    private fun showDialogToTransfer(callId: String?) {
        // Dialog entries are the other sessions' names, then "someone else", then cancel. For
        // example, two other sessions give indices 0 and 1 for them, 2 for someone else and 3 for
        // cancel.
        val sipSessions = SIPManager.instance?.getSessionsFilterOutCallID(callId) ?: ArrayList()
        val someoneElseIndex = sipSessions.size
        val cancelIndex = sipSessions.size + 1

        val items = arrayOfNulls<String>(sipSessions.size + 2)
        for (i in 0 until sipSessions.size) {
            items[i] = if (sipSessions[i].remoteName != null && !sipSessions[i].remoteName!!.contentEquals("0000000000")) {
                sipSessions[i].remoteName
            } else {
                getString(R.string.anonymous)
            }
        }
        items[someoneElseIndex] = getString(R.string.someone_else)
        items[cancelIndex] = getString(R.string.cancel)

        DialogTransferLine.newInstance(this, items.requireNoNulls(),
                object : TransferLineCallback {
                    // An index below the session count transfers that session to the original
                    // call; someone else opens the phone screen.
                    override fun onValueChosen(which: Int) {
                        when (which) {
                            someoneElseIndex -> newCall()
                            cancelIndex -> return
                            else -> {
                                val manager = SIPManager.instance
                                manager?.transfer(sipSessions[which], manager.getSessionByCallId(callId))
                            }
                        }
                    }
                })
    }

    /**
     * Create conference
     */
    fun conference(call: SIPSession) {
        // With an ongoing conference, the session is added after confirmation. With other
        // sessions, a dialog lists them. With no sessions at all, an empty conference is created.
        val advancedSipManager = SIPManager.instance ?: run {
            DialogError.newInstance(this, "SIP is unavailable").show(this)
            return
        }

        if (advancedSipManager.inIxrivikConferenceCall()) {
            val remoteName = getCallName(call.remoteName, call.remoteHandle)
            val message = getString(R.string.calls_title_add_call_to_conference, remoteName)
            DialogOkCancel.newInstance(this, message)
                    .setOkClickListener(object : DialogOkCancel.DialogOkClickListener {
                        override fun onDialogOkClick() {
                            advancedSipManager.createIxrivikConference(arrayListOf(call))
                        }
                    })
                    .show(this)
        } else if (advancedSipManager.sessionCount > 0) {
            // Names come from sessionsToTransferConference and are joined with commas for the
            // dialog text.
            val participants = mutableListOf<String?>()
            for (session in advancedSipManager.sessionsToTransferConference) {
                participants.add(getCallName(session.remoteName, session.remoteHandle))
            }
            showDialogToCreateConference(advancedSipManager, participants.joinToString())
        } else {
            createConference(advancedSipManager, ArrayList())
        }
        ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_HOLD_CONFERENCE)
    }

    /**
     * A remote name wins, and "0000000000" is shown as anonymous. Without a name the handle is
     * used, and without either the empty-data placeholder.
     */
    private fun getCallName(remoteName: String?, remoteHandle: String?): String? {
        return if (!remoteName.isNullOrEmpty()) {
            if (remoteName == "0000000000") {
                getString(R.string.anonymous)
            } else remoteName
        } else {
            if (remoteHandle.isNullOrEmpty()) {
                getString(R.string.empty_data_placeholder)
            } else remoteHandle
        }
    }

    /**
     * Show dialog to create a conference
     *
     * @param sipManager SIPManager
     * @param parcitipants names of the participants
     */
    private fun showDialogToCreateConference(sipManager: SIPManager, parcitipants: String) {
        // Dismisses any earlier dialog so only one conference dialog is open.
        if (conferenceDialog != null) {
            conferenceDialog!!.dismiss()
        }
        conferenceDialog = DialogConferenceCreate.newInstance(this, parcitipants,
                object : TransferLineCallback {
                    override fun onValueChosen(which: Int) {
                        when (which) {
                            DialogConferenceCreate.WITH_ACTIVE_CALLS -> createConference(sipManager, sipManager.sessionsToTransferConference)
                            DialogConferenceCreate.WITH_SOMEONE_NEW -> {
                                // The flag is set before leaving for the phone screen, so the next
                                // call placed there can join a conference.
                                sipManager.conferenceSomeoneElse = true // When created call must create conference with this
                                newCall()  // Go to the phone screen
                            }
                            DialogConferenceCreate.CANCEL -> return
                        }
                    }
                })
    }

    /**
     * Opens the phone screen in the main activity, subject to startMainActivityWithData's guards.
     */
    fun newCall() {
        MainActivity.navigateTo = NavigationFromCall.NAVIGATE_PHONE
        startMainActivityWithData()
    }

    /**
     * Start the conference with the SIP calls
     *
     * @param sipManager SIPManager
     * @param callsToTransfer ArrayList<SIPSession>
     */
    fun createConference(sipManager: SIPManager, callsToTransfer: java.util.ArrayList<SIPSession>) {
        // All sessions in callsToTransfer, possibly none, go into one conference.
        sipManager.createIxrivikConference(callsToTransfer)
    }

    /**
     * Cancels pending dismissal checks, shows the ongoing-call notification while any call
     * remains, and releases the proximity lock.
     */
    override fun onPause() {
        super.onPause()
        handlerDismiss.removeCallbacksAndMessages(null)
        if (callManager.numberOfActiveGSMCalls() > 0 || (SIPManager.instance?.numberOfActiveOrConnectingCalls
                        ?: 0) > 0) {
            ixrivikNotifications.showGSMCall(this)
        }
        avatarDataSource.isInIncomingCallList = false
        setProximitySensorWakeLock(prefs, false)
    }


    /**
     * Mirrors onPause: it cancels this screen's notifications, restarts the adapter timer,
     * rebuilds the list, takes the proximity lock and updates the no-internet banner. The SIP
     * notification is removed after 1 s.
     */
    override fun onResume() {
        super.onResume()
        avatarDataSource.isInIncomingCallList = true
        FL.d(TAG, "Call Activity onResume")
        ixrivikNotifications.cancelNotificationsFromIncomingCallActivity()
        callsAdapter?.startUpdateTimer()
        updateCalls()

        setProximitySensorWakeLock(prefs, true)
        Handler().postDelayed({ ixrivikNotifications.removeSIPNotification() }, 1000)
        if (App.hasInternetConnection(this)) {
            findViewById<TextView>(R.id.noInternet).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.noInternet).visibility = View.VISIBLE
        }
    }

    /**
     * Acts only when the proximity preference is on. Each true call creates and acquires a new
     * lock, and false releases the current one. Exceptions from either step are logged and not
     * rethrown.
     */
    fun setProximitySensorWakeLock(prefs: IxrivikPreferences, value: Boolean) {
        FL.d("ProximityActivity", "setProximitySensorWakeLock: $value")

        try {
            if (prefs.proximitySensorOn) {
                if (value) {
                    mWakeLock = mPowerManager?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG)
                    mWakeLock?.acquire()
                } else {
                    mWakeLock?.release()
                }
            }
        } catch (e: Exception) {
            FL.e(TAG, "Error trying to release wakelock: ${e.localizedMessage}")
        }
    }

    /**
     * Reads the picked contact and, if it has phone numbers, uses the last one the query returns.
     * It then starts a call intent; with no number the URI is just "tel:". Errors are logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_CONTACT) {
            Log.v("ProjectDetails", "REQUEST_PICK_IMAGE called")

            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    try {
                        val contactData = data.data
                        if (contactData != null) {
                            val c = contentResolver.query(contactData, null, null, null, null)
                            if (c != null && c.moveToFirst()) {
                                val id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID))
                                val hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
                                var phone = ""

                                if (Integer.parseInt(hasPhone) == 1) {
                                    val phones = contentResolver.query(
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(id), null)
                                    while (phones != null && phones.moveToNext()) {
                                        phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                    }
                                }
                                val callIntent = Intent(Intent.ACTION_CALL)
                                callIntent.data = Uri.parse("tel:$phone")
                                startActivity(callIntent)

                            }
                        }
                    } catch (e: Exception) {
                        Log.e("ProjectDetails", "Error onActivityResult: ${e.localizedMessage}")
                    }
                } else {
                    Log.v("ProjectDetails", "data is null")
                }
            }
        }
    }

    /**
     * Shows the command and calendar bars with the user's status and wires every navigation
     * shortcut to the main screen.
     */
    private fun initClickListenersCommandBar() {
        commandBar.clearCommandHighlights()
        commandBar.showCommandBar(true)
        calendarBar.showCalendarBar(true)
        calendarBar.onUserStatusChanged(me.status)
        commandBarMainSearchViewConfig()
        commandBarMoreSearchViewConfig()
        setupConfigurationCommandLayout()
    }

    /**
     * Each search shortcut sets its navigation target and then starts the main screen.
     */
    private fun commandBarMainSearchViewConfig() {
        findViewById<ImageView>(R.id.ivMainSearchCall).setOnClickListener {
            MainActivity.navigateTo = NavigationFromCall.NAVIGATE_PHONE
            startMainActivityWithData()
        }
        findViewById<ImageView>(R.id.ivMainSearchAddressBook).setOnClickListener {
            MainActivity.navigateTo = NavigationFromCall.NAVIGATE_ADDRESS_BOOK
            startMainActivityWithData()
        }
        findViewById<ImageView>(R.id.ivMainSearchChat).setOnClickListener {
            MainActivity.navigateTo = NavigationFromCall.NAVIGATE_CHAT
            startMainActivityWithData()
        }
        findViewById<ImageView>(R.id.ivMainSearchCalendar).setOnClickListener {
            MainActivity.navigateTo = NavigationFromCall.NAVIGATE_CALENDAR_SEARCH
            startMainActivityWithData()
        }
    }

    private fun commandBarMoreSearchViewConfig() {
        findViewById<ImageView>(R.id.ivMainSearchEmail).setOnClickListener {
            MainActivity.navigateTo = NavigationFromCall.NAVIGATE_EMAIL
            startMainActivityWithData()
        }
        findViewById<ImageView>(R.id.ivMainSearchSms).setOnClickListener {
            MainActivity.navigateTo = NavigationFromCall.NAVIGATE_SMS
            startMainActivityWithData()
        }
        findViewById<ImageView>(R.id.ivMainSearchVideoCall).setOnClickListener {
            MainActivity.navigateTo = NavigationFromCall.NAVIGATE_VIDEOCALL
            startMainActivityWithData()
        }
    }

    /**
     * Command entries use the same pattern: set MainActivity.navigateTo, then start the main
     * screen.
     */
    private fun setupConfigurationCommandLayout() {
        findViewById<TextView>(R.id.tvCommandInbox).setOnClickListener {
            MainActivity.navigateTo = NavigationFromCall.NAVIGATE_INBOX
            startMainActivityWithData()
        }
        findViewById<TextView>(R.id.tvCommandFavorites).setOnClickListener {
            MainActivity.navigateTo = NavigationFromCall.NAVIGATE_FAVOURITES
            startMainActivityWithData()
        }
        findViewById<TextView>(R.id.tvCommandSettings).setOnClickListener {
            MainActivity.navigateTo = NavigationFromCall.NAVIGATE_SETTINGS
            startMainActivityWithData()
        }
        findViewById<TextView>(R.id.tvCommandTodoList).setOnClickListener {
            MainActivity.navigateTo = NavigationFromCall.NAVIGATE_TODO
            startMainActivityWithData()
        }
        findViewById<TextView>(R.id.tvCommandWallboard).setOnClickListener {
            MainActivity.navigateTo = NavigationFromCall.NAVIGATE_WALLBOARD
            startMainActivityWithData()
        }
    }


    /**
     * Dismisses the conference dialog whichever call ID is passed.
     */
    private fun removeConferenceDialog(callId: String?) {
        if (conferenceDialog != null) {
            conferenceDialog!!.dismiss()
        }
    }

    /**
     * Only KEYCODE_HEADSETHOOK counts as the headset control.
     */
    private fun isHeadsetButtonPressed(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_HEADSETHOOK
    }

    /**
     * The filters checkCallersListForCorrectCallName tries in order, each wider than the last.
     */
    enum class ValuesToCheck {
        OUTGOING,
        INCLUDE_UP,
        INCLUDE_UNKNOWN
    }

    companion object {

        /**
         * Log tag and wake-lock tag for this activity.
         */
        val TAG = IncomingCallActivity::class.java.simpleName

        /****************************** ALTERNATIVES DIALER *****************************************/

        fun SetDropDownForAlternatives(layout: AlternativesInDefaultDialerList, title: TextView, dropdown: ImageView) {
            if (layout.childCount > 0) {
                title.paintFlags = title.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                dropdown.visibility = View.VISIBLE
                setRotation(layout, dropdown)
            } else {
                title.typeface = Typeface.DEFAULT
                dropdown.visibility = View.GONE
            }
            // Tapping the title shows or hides the list; the arrow sits at 0° when the list is
            // open and 180° when it is closed.
            title.setOnClickListener(View.OnClickListener {
                layout.visibility = if (layout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                setRotation(layout, dropdown)
            })
        }

        /**
         * Reads the layout's current visibility, so it must run after the visibility change it
         * reflects.
         */
        internal fun setRotation(layout: AlternativesInDefaultDialerList, dropdown: ImageView) {
            if (layout.visibility == View.VISIBLE)
                dropdown.rotation = 0f
            else
                dropdown.rotation = 180f
        }
    }
}
