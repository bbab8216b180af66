/*
 * Hosts the app's main screen on phones and, with a landscape two-pane layout, on tablets and
 * Chromebooks, and ties the running-call, SIP, voice-command and email-attachment flows to its
 * lifecycle. onResume does most of the work: it reloads settings, handles the intent, restores or
 * fetches the user info, carries out the one-shot companion navigateTo request, shows the
 * back-to-calls bar and may switch the call strategy to SIP when no SIM card is present. onPause
 * saves the user info as JSON into the intent under USER_INFO_INTENT_JSON, and onResume reads it
 * back from there. onActivityResult routes dialer, speech and file-picker results, and picked
 * files become email attachments, with images first going through a size dialog. Other code
 * reaches the live instance through MainActivity.get, which works because getSystemService answers
 * TAG with this activity.
 */
package com.ixrivik.android.activity

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.RecognizerIntent
import android.telecom.TelecomManager
import android.util.Base64
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController

import com.bosphere.filelogger.FL
import com.fasterxml.jackson.databind.ObjectMapper
import com.ixrivik.android.App
import com.ixrivik.android.R
import com.ixrivik.android.avatar.AvatarDataSource
import com.ixrivik.android.broadcastreceivers.BroadcastReceiverIxrivik
import com.ixrivik.android.broadcastreceivers.BroadcastReceiverIxrivikPush
import com.ixrivik.android.dialer.CallManager
import com.ixrivik.android.enums.Feature
import com.ixrivik.android.enums.NavigationFromCall
import com.ixrivik.android.enums.IxrivikSearchType
import com.ixrivik.android.fragment.CalendarBar
import com.ixrivik.android.fragment.CommandBar
import com.ixrivik.android.fragment.dialogs.Dialog5Buttons
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.android.interfaces.ActivityToFragmentCommunicationCallback
import com.ixrivik.android.interfaces.CalendarBarOwner
import com.ixrivik.android.interfaces.CommandBarOwner
import com.ixrivik.android.interfaces.EmailComposerCallback
import com.ixrivik.android.interfaces.EmailComposerListener
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.dto.WaitForPhoneCallConfirmation
import com.ixrivik.android.navigation.StartCallHandler
import com.ixrivik.android.navigation.StartChatHandler
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.runningcalls.BroadcastReceiverRunningCallsChanged
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.service.RunningCallJobService
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.ExitDetector
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.IntentHandler
import com.ixrivik.android.util.MovableViewTouchListener
import com.ixrivik.android.util.PermissionRequester
import com.ixrivik.android.util.SpeechHandler
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.AnalyticsScreen
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.firebase.FirebaseCrashlyticsWrapper
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.systemservicewrappers.TelephonyManagerWrapper
import com.ixrivik.android.view.snackbar.Snackbar
import com.ixrivik.android.viewmodel.AuthViewModel
import com.ixrivik.android.viewmodel.SettingsViewModel
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Attachment
import com.ixrivik.restclient.model.CallStrategy
import com.ixrivik.restclient.model.UserInfo

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale

import org.apache.commons.io.FilenameUtils
import kotlin.jvm.internal.Ref
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Implements CalendarBarOwner and CommandBarOwner by looking up the two bar fragments in the
 * layout, and EmailComposerListener through showDialogEmailComposer. KoinComponent lets the `by
 * inject()` fields below resolve lazily on first access.
 */
class MainActivity : BaseActivity(), CalendarBarOwner, CommandBarOwner,
        EmailComposerListener, KoinComponent {

    /**
     * Set from outside this class. After the default-dialer request returns, onActivityResult
     * sends it the string "refresh". While it is null, that message is dropped.
     */
    var activityToFragmentCommunicationCallback: ActivityToFragmentCommunicationCallback? = null

    /**
     * Looked up on every access rather than cached. The cast requires a CalendarBar under
     * calendar_bar_fragment, which onResume and getVisibleFragment depend on.
     */
    override val calendarBar: CalendarBar get() {
        return supportFragmentManager.findFragmentById(R.id.calendar_bar_fragment) as CalendarBar
    }

    override val commandBar: CommandBar get() {
        return supportFragmentManager.findFragmentById(R.id.command_bar_fragment) as CommandBar
    }
    /**
     * Created in registerBroadcasts and unregistered from this context in unregisterBroadcasts
     * during onDestroy.
     */
    private var broadcastReceiverRunningCallsChanged: BroadcastReceiverRunningCallsChanged? =
            null
    private var broadcastReceiverIxrivikPush: BroadcastReceiverIxrivikPush? = null
    /**
     * Only restartVoiceCommand is registered through this manager, and onDestroy unregisters it
     * here.
     */
    internal var mLocalBroadcastManager: LocalBroadcastManager? = null

    /**
     * Fetched again on each read. onResume uses it to cancel the incoming-call notification.
     */
    private val notificationManager: NotificationManager?
        get() = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val me: Me by inject()
    val callScreenHandler: CallScreenHandler by inject()
    val callManager:CallManager by inject()

    val startCallHandler: StartCallHandler by inject()
    private val intentHandler: IntentHandler by inject()

    val speechHandler: SpeechHandler by inject()
    val exitDetector: ExitDetector by inject()
    val permissionRequester: PermissionRequester by inject()
    private val telephonyManagerWrapper: TelephonyManagerWrapper by inject()
    val capabilityPrefs: CapabilityPrefs by inject()
    val versionPrefs: VersionPrefs by inject()
    private val startChatHandler: StartChatHandler by inject()
    val runningCallJobService: RunningCallJobService by inject()
    private val authViewModel: AuthViewModel by viewModel()

    /**
     * Settings view model used for the PBX caller, the wait-for-call-confirmation value and the
     * call strategy. authViewModel above only loads the user info.
     */
    private val viewModel: SettingsViewModel by viewModel()
    val avatarDataSource: AvatarDataSource by inject()

    /**
     * Picks the layout before anything else touches views. Tablets and Chromebooks get the
     * two-pane layout, locked to landscape with the tab changer hidden, and phones get the
     * single-pane layout. Flags.isTablet is a global that later branches in onResume read.
     * Receivers are registered and App services started before the tablet navigation graph is
     * reset, and SIP users are asked for call permissions last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (orientationUtil.IsTabletOrChromebook(this)) {
            setContentView(R.layout.activity_main_tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            Flags.isTablet = true
            val llTabChanger = findViewById<LinearLayout>(R.id.llTabChanger)
            llTabChanger.visibility = View.GONE

            onClickListenersTablet()
        } else {
            setContentView(R.layout.activity_main)
            Flags.isTablet = false
        }

        // Chromebook detection is separate from the tablet check above and does not change the
        // chosen layout.
        Flags.isChromeBook = packageManager.hasSystemFeature("org.chromium.arc.device_management")
        registerBroadcasts()

        FL.d(TAG, "Call Activity MainActivity onCreate")
        App.initServices(this)

        if (Flags.isTablet) {
            if (savedInstanceState == null) {
                // Start a new copy of the navigation graph on the search screen (setting the graph
                // the host already runs does not go to its start again)
                val graph = findNavController(R.id.activity_left_fragment_container).navInflater.inflate(R.xml.main)
                graph.setStartDestination(R.id.search_dest)
                findNavController(R.id.activity_left_fragment_container).graph = graph
            }

            // Bolds the Favorites tab as the starting highlight. It runs on recreation too, not
            // only when savedInstanceState is null.
            initTabletNavigation()
        }
        // Permissions are requested only for the SIP strategy, and this check runs once per
        // creation.
        if (capabilityPrefs.callStrategy == CallStrategy.SIP) {
            permissionRequester.requestCallRequiredAppPermissions(this)
        }
    }

    /**
     * Answers a request for the service named TAG with this activity itself, which companion get
     * relies on. For example, get(activity), or get on a ContextWrapper whose base is this
     * activity, returns the MainActivity. Any other context falls through to super, which yields
     * null for that unknown name.
     */
    override fun getSystemService(name: String): Any? {
        if (TAG == name) {
            return this
        }
        return super.getSystemService(name)
    }


    /**
     * Called on each onResume. The observer copies every PBX caller ID the view model publishes
     * into prefs, and the fetch only triggers that publication and logs failures. The
     * call-confirmation fetch runs initCorrectCallConfirmationBasedOnStrategy on success and on
     * failure alike, so the confirmation setup and the SIP check happen even when the server call
     * fails.
     */
    private fun initSetProperSettings() {

        viewModel.pbxCaller.observe(this, Observer { pbxCallerID ->
            prefs.pbxCallerId = pbxCallerID
        })

        compositeDisposable.addAll(viewModel.fetchPBXCaller().subscribe({}, {
            Log.e(TAG, it.message!!)
        }))

        compositeDisposable.addAll(viewModel.fetchWaitForCallConfirmation().
        subscribe({ initCorrectCallConfirmationBasedOnStrategy() }, { initCorrectCallConfirmationBasedOnStrategy() }))
    }


    /**
     * Shows the floating record button only when the preference is on and at least one activity on
     * the device handles ACTION_RECOGNIZE_SPEECH; otherwise the button is hidden. A tap starts
     * recognition for user search, and the result returns through onActivityResult with
     * VOICE_RECOGNITION_REQUEST_CODE. Because this runs at the end of every onResume, a changed
     * preference takes effect on return.
     */
    fun checkToShowVoiceCommands() {
        if (prefs.showVoiceCommands) {
            val pm = packageManager
            val activities = pm.queryIntentActivities(Intent(
                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
            if (activities.size != 0) {
                findViewById<ImageButton>(R.id.record).setOnClickListener { speechHandler.startVoiceRecognitionActivity(this, SpeechHandler.VOICE_COMMANDS.SEARCH_USER) }
                findViewById<ImageButton>(R.id.record).setOnTouchListener(MovableViewTouchListener())
                findViewById<ImageButton>(R.id.record).visibility = View.VISIBLE
            } else {
                findViewById<ImageButton>(R.id.record).visibility = View.GONE
            }
        } else {
            findViewById<ImageButton>(R.id.record).visibility = View.GONE
        }
    }

    /**
     * Brings the server-side wait-for-call-confirmation flag in line with the call strategy. Case
     * 1: this app is the default dialer, confirmation is on and the strategy is not SIP, so the
     * flag is turned off. Case 2: confirmation is off, the strategy is SIP and
     * canRemoveWaitForCallSipPUT is false, so the flag is turned on. Any other combination sends
     * nothing, and checkIfSIPSupported runs afterwards in every case.
     */
    private fun initCorrectCallConfirmationBasedOnStrategy() {
        val callStrategy = capabilityPrefs.callStrategy
        val telecomManager = getSystemService(TELECOM_SERVICE) as TelecomManager?
        when {
            packageName == telecomManager!!.defaultDialerPackage && me.isCallConfirmationActivated && callStrategy != CallStrategy.SIP -> {
                setCallConfirmationBasedOnStrategy(false)
            }
            me.isCallConfirmationActivated == false && callStrategy == CallStrategy.SIP && capabilityPrefs.canRemoveWaitForCallSipPUT == false -> {
                // Remember the previous value before switching to SIP call confirmation
                me.nonSIPCallConfirmationValue = me.isCallConfirmationActivated
                setCallConfirmationBasedOnStrategy(true)
            }
        }
        checkIfSIPSupported()
    }

    /**
     * Stops the running SIP service instance when the version prefs say SIP is unsupported. A null
     * instance means none is running, so nothing happens. Failures are only logged.
     */
    private fun checkIfSIPSupported() {
        // stop SIP service when SIP is not supported
        try {
            if (!versionPrefs.isSIPSupported) {
                val sipManager = SIPManager.instance
                sipManager?.stopSelf()
            }
        } catch (e: Exception) {
            FL.e(TAG, "Error trying to stop SIP if not supported:" + e.message)
        }
    }

    /**
     * Sends the PUT only while capabilityPrefs.canRemoveWaitForCallSipPUT is false; when it is
     * true, this does nothing. Errors are logged and success is ignored.
     */
    private fun setCallConfirmationBasedOnStrategy(shouldWaitForConfirmation: Boolean) {
        if (capabilityPrefs.canRemoveWaitForCallSipPUT == false) {
            compositeDisposable.addAll(
                    viewModel.putWaitForCallConfirmation(WaitForPhoneCallConfirmation(shouldWaitForConfirmation), me).
                    subscribe({ }, {
                Log.e(TAG, it.message!!)
            })
            )
        }
    }

    /**
     * With value true, asks the system to make this app the default dialer, but only when it is
     * not already. The outcome comes back in onActivityResult under
     * REQUEST_CODE_SET_DEFAULT_DIALER, which tells the fragment callback to refresh. With value
     * false, the role cannot be given up directly, so a settings screen is opened where the user
     * picks another dialer. Any exception in either path is logged, not thrown.
     */
    fun checkDefaultDialer(value: Boolean) {
        try {
            if (value) {
                val telecomManager = getSystemService(TELECOM_SERVICE) as TelecomManager
                if (packageName != telecomManager.defaultDialerPackage) {
                    startActivityForResult(Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                            .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, packageName)
                            , Flags.REQUEST_CODE_SET_DEFAULT_DIALER)
                    ixrivikAnalytics.logEvent(AnalyticsEvent.ENABLE_DEFAULT_DIALER)
                }
            } else {
                try {
                    val brand = Build.BRAND
                    val b = brand.lowercase(Locale.ROOT)
                    // On Huawei devices below Android 10 (Q), the vendor preferred-apps screen is
                    // tried first, falling back to the default-apps settings if it cannot be
                    // started. Every other device goes straight to the default-apps settings. If
                    // that also fails, the outer catch opens the main settings screen.
                    if (b.contains("huawei") && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val intent = Intent("com.android.settings.PREFERRED_SETTINGS")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        try {
                            startActivity(intent)
                        } catch (e: Exception) {
                            startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
                        }

                    } else {
                        startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
                    }
                } catch (e: Exception) {
                    startActivity(Intent(Settings.ACTION_SETTINGS))
                }
                // Logged after whichever settings screen was started, and skipped only if even the
                // main settings screen throws.
                ixrivikAnalytics.logEvent(AnalyticsEvent.DISABLER_DEFAULT_DIALER)
            }
        } catch (e: Exception) {
            FL.e(TAG, "Error trying to set default dialer: " + e.message)
        }

    }

    /**
     * Builds the two receivers with this activity and registers restartVoiceCommand for
     * Flags.RESTART local broadcasts. Called once from onCreate, and onDestroy undoes both parts.
     */
    private fun registerBroadcasts() {
        broadcastReceiverIxrivikPush = BroadcastReceiverIxrivikPush(this)
        broadcastReceiverRunningCallsChanged = BroadcastReceiverRunningCallsChanged(this)

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction(Flags.RESTART)
        mLocalBroadcastManager?.registerReceiver(restartVoiceCommand, intentFilter)
    }

    /**
     * Runs every time the screen returns to the foreground. The intent and user info are dealt
     * with before pending navigation, and the back-to-calls bar is checked now and again 5 seconds
     * later.
     */
    override fun onResume() {
        super.onResume()
        isPaused = false

        FL.d(TAG, "INTENT Call Activity MainActivity onResume")

        initSetProperSettings()

        // Removes any notification under Flags.incomingCallNotificationID whenever this screen
        // resumes.
        if (notificationManager != null) {
            notificationManager!!.cancel(Flags.incomingCallNotificationID)
        }

        avatarDataSource.isInIncomingCallList = false

        when {
            // The current intent is handed to IntentHandler on every resume. Its action is set to
            // null further down in this method, after the remaining resume steps.
            intent != null -> {
                FL.i(TAG, "INTENT: onResume")
                intentHandler.doIntentAction(intent, this)
            }
        }

        ixrivikAnalytics.logScreenView(this, AnalyticsScreen.MAIN, null)

        // # reconnecting SIP if needed
        reRegisterIfSIPNotRegistered()

        // Extract user info
        val extras = intent.extras
        // Rebuilds a UserInfo with Jackson from the JSON that onPause stored in the intent, but
        // only when no user info is held in memory. When the intent has no extras at all and no
        // user info is held, the info is loaded from the server instead, and failures go to
        // Crashlytics.
        if (extras != null && me.userInfoKotlin == null) {
            val userInfoIntentJSON = extras.getString(USER_INFO_INTENT_JSON)
            if (!userInfoIntentJSON.isNullOrEmpty()) {
                val mapper = ObjectMapper()
                me.userInfoKotlin = mapper.readValue(userInfoIntentJSON, UserInfo::class.java)
            }
        } else if (me.userInfoKotlin == null) {
            compositeDisposable.addAll(authViewModel.loadUserInfo(me).
            subscribe({ }, {
                FirebaseCrashlyticsWrapper.recordException(it)
                Log.e(TAG, "Failed to load user info, PRODUCTION LOG")
            }))
        }

        // Pending navigation requested from elsewhere
        if (navigateTo != null) {
            // Each NavigationFromCall value maps to one destination. The search-based values open
            // the search screen with the matching IxrivikSearchType; for example, NAVIGATE_SMS
            // becomes navigate(to_search_dest) with ixrivikSearchType SMS. On tablets, inbox goes
            // to the left pane and settings to the right pane.
            when (navigateTo) {
                NavigationFromCall.NAVIGATE_PHONE -> {
                    navigateToSearch(IxrivikSearchType.PHONE)
                }
                NavigationFromCall.NAVIGATE_CALENDAR -> {
                    navigationManager.navigate(this, R.id.to_my_calendar_dest)
                }
                NavigationFromCall.NAVIGATE_CHAT -> {
                    navigateToSearch(IxrivikSearchType.CHAT)
                }
                NavigationFromCall.NAVIGATE_SMS -> {
                    navigateToSearch(IxrivikSearchType.SMS)
                }
                NavigationFromCall.NAVIGATE_EMAIL -> {
                    navigateToSearch(IxrivikSearchType.EMAIL)
                }
                NavigationFromCall.NAVIGATE_ADDRESS_BOOK -> {
                    navigateToSearch(IxrivikSearchType.ADDRESS_BOOK)
                }
                NavigationFromCall.NAVIGATE_VIDEOCALL -> {
                    navigateToSearch(IxrivikSearchType.WEB_RTC)
                }
                NavigationFromCall.NAVIGATE_INBOX -> {
                    if (Flags.isTablet) {
                        navigationManager.navigate(this, R.id.to_home_dest, R.id.activity_left_fragment_container)
                    } else {
                        navigationManager.navigate(this, R.id.to_home_dest)
                    }
                }
                NavigationFromCall.NAVIGATE_FAVOURITES -> {
                    navigationManager.navigate(this, R.id.to_favourites_dest)
                }
                NavigationFromCall.NAVIGATE_WALLBOARD -> {
                    navigationManager.navigate(this, R.id.to_wallboard_dest)
                }
                NavigationFromCall.NAVIGATE_TODO -> {
                    navigationManager.navigate(this, R.id.to_todo_dest)
                }
                NavigationFromCall.NAVIGATE_SETTINGS -> {
                    if (Flags.isTablet) {
                        navigationManager.navigate(this, R.id.to_settings_dest,R.id.activity_right_fragment_container)
                    } else {
                        navigationManager.navigate(this, R.id.to_settings_dest)
                    }
                }
                NavigationFromCall.NAVIGATE_CALENDAR_SEARCH -> {
                    navigateToSearch(IxrivikSearchType.CALENDAR)
                }
                // Opens the chat for the addressable stored in the companion addressableToChat.
                // Nothing happens if it was not set.
                NavigationFromCall.NAVIGATE_CHAT_SPECIFIC -> {
                    if (addressableToChat != null) {
                    val addressableReference = MainActivity.addressableToChat as AddressableReference
                        startChatHandler.openChatScreen(addressableReference, this, true)
                    }
                }
                else -> {
                }
            }
        }
        // Clears the request so it is carried out only once. Later resumes do nothing until
        // navigateTo is set again.
        navigateTo = NavigationFromCall.DO_NOTHING
        setValueBackToCalls()

        // Pushes the current user status into the calendar bar on every resume.
        val calenderBar = calendarBar
        calenderBar.onUserStatusChanged(me.status)

        // Rechecks the back-to-calls bar 5000 ms later on the main looper, so a call that starts
        // or ends within those seconds is reflected. onDestroy removes any pending run, and errors
        // are logged, not rethrown.
        checkCallsHandler.postDelayed(object : Runnable {
            override fun run() {
                try {
                   setValueBackToCalls()
                } catch (e: Exception) {
                    Log.e(TAG, "Error trying to set caller button: " + e.message)
                }

            }
        }, 5000)
        // Stopping the alarm and deleting the composer's temporary file are each wrapped
        // separately, so a failure in one does not stop the rest of onResume.
        try {
            BroadcastReceiverIxrivik.stopAlarm()
        } catch (e: Exception) {
            FL.e(TAG, "Error trying to stop Alarm: " + e.message)
        }

        try {
            DialogFullScreenEmailComposer.deleteTemporaryFile()
        } catch (ex: Exception) {
            FL.e(TAG, "Error trying to delete temporary file: " + ex.message)
        }

        // Only the action is cleared. The extras, including the saved user-info JSON, stay on the
        // intent.
        intent?.action = null

        // With no SIM card and SIP supported, the call strategy is switched to SIP. The local
        // prefs, the SIP service and the call-confirmation setup change only after the server
        // accepts the new strategy. On failure, the server error is shown in a long toast and
        // nothing local changes. A present SIM card only causes a log entry.
        if (telephonyManagerWrapper.isSimCardPresent()) {
            FL.i(TAG, "OnResume MainActivity, app can call!")
        } else if (versionPrefs.isSIPSupported && capabilityPrefs.callStrategy != CallStrategy.SIP) {
            FL.i(TAG, "OnResume MainActivity, change to SIP -> no SIM card present!")
            compositeDisposable.addAll(viewModel.submitCallStrategy(CallStrategy.SIP)
                    .subscribe({
                                   Log.d(TAG, "Successfuly submitted new call strategy")
                                   capabilityPrefs.callStrategy = CallStrategy.SIP
                                   SIPManager.toggleSipService(this, prefs, CallStrategy.SIP, false)
                                   initCorrectCallConfirmationBasedOnStrategy()
                               },{
                                   Toast.makeText(this, it.asRetrofitException().toString(), Toast.LENGTH_LONG).show()

                               }))
        }

        checkToShowVoiceCommands()

        // Restarts the composer's timer when its dialog is still open on return. onPause calls
        // WillUpdateDraftOnServer(false) on the same dialog class.
        if (DialogFullScreenEmailComposer.dialogShown != null) {
            DialogFullScreenEmailComposer.startTimer()
        }
        logicToCheckForRunningCalls()
    }

    /**
     * Navigates in the left container on both phone and tablet layouts. The type travels in the
     * bundle under the key "ixrivikSearchType".
     */
    private fun navigateToSearch(type: IxrivikSearchType) {
        val args = bundleOf("ixrivikSearchType" to type)
        findNavController(R.id.activity_left_fragment_container).navigate(R.id.to_search_dest, args)
    }

    /**
     * Acts only when a SIP manager instance exists and the strategy is SIP. It subscribes to call
     * notifications, then logs in to the server again when prefs say SIP is not registered or when
     * refreshing the registration returns false. Because of the short-circuit, the refresh is
     * tried only when prefs report that SIP is registered.
     */
    private fun reRegisterIfSIPNotRegistered() {
        val sipManager = SIPManager.instance
        if (sipManager != null && capabilityPrefs.callStrategy == CallStrategy.SIP) {
            App.subscribeToCallsNotifications(this)
            FL.d(TAG, "SIP reRegisterIfSIPNotRegistered:" + prefs.isSipRegistered)
            // SIP registration
            if (!prefs.isSipRegistered || !sipManager.refreshSIPRegistration()) {
                sipManager.loginToIxrivikServer(null)
            }
        }
    }


    /**
     * Main-looper handler whose only posted work is the delayed back-to-calls check from onResume.
     * onDestroy clears it.
     */
    var checkCallsHandler = Handler(Looper.getMainLooper())

    /**
     * Shows the back-to-calls bar when at least one GSM call is active or the SIP manager reports
     * at least one active or connecting call; a missing SIP manager counts as 0. For example, 0
     * GSM calls and 1 connecting SIP call show the bar. 0 and 0 hide it and return before any
     * click listener is set. A tap opens IncomingCallActivity with NEW_TASK and CLEAR_TOP.
     */
    fun setValueBackToCalls() {
        if (callManager.numberOfActiveGSMCalls() >= 1 || (SIPManager.instance?.numberOfActiveOrConnectingCalls ?: 0) >= 1) {
            findViewById<RelativeLayout>(R.id.back_to_calls).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.back_to_calls).visibility = View.GONE
            return
        }


        findViewById<RelativeLayout>(R.id.back_to_calls).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@MainActivity, IncomingCallActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        })
    }

    /**
     * getIntent() still returns the earlier intent here because setIntent is not called. So
     * newIntent is handled directly, and the action cleared below belongs to the earlier intent.
     */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        FL.i(TAG, "INTENT: onNewIntent")
        intentHandler.doIntentAction(newIntent, this)
        val intent = getIntent()
        intent?.action = null
    }

    /**
     * Marks the activity paused and turns speech off before super.onPause runs.
     */
    override fun onPause() {
        isPaused = true
        speechHandler.speechON = false
        super.onPause()

        // When authenticated, the in-memory user info is serialized with Jackson into the intent
        // under USER_INFO_INTENT_JSON. onResume reads it back only when me.userInfoKotlin is null.
        if (prefs.isAuthenticated) {
            val mapper = ObjectMapper()
            val userInfo = mapper.writeValueAsString(me.userInfoKotlin)
            intent.putExtra(USER_INFO_INTENT_JSON, userInfo)
        }

        // Drops any pending direct-call callbacks of the speech handler so none run while the
        // screen is in the background.
        speechHandler.handlerDirectCall.removeCallbacksAndMessages(null)

        DialogFullScreenEmailComposer.WillUpdateDraftOnServer(false)

        logicToCheckForRunningCalls()
    }

    /**
     * Starts the running-call job only when the phone is not idle, this app is not the default
     * dialer and the strategy is not SIP. For example, an ongoing call while this app is the
     * dialer starts nothing. Called from both onResume and onPause.
     */
    private fun logicToCheckForRunningCalls() {
        if (!telephonyManagerWrapper.isPhoneIdle()) {
            val telecomManager = getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            if (packageName != telecomManager?.defaultDialerPackage && capabilityPrefs.callStrategy != CallStrategy.SIP) {
                runningCallJobService.startJob(this)
            }
        }
    }

    /**
     * Releases the receivers, the pending back-to-calls check, the speech recognizer and
     * text-to-speech, then the local restart receiver, all before super.onDestroy.
     */
    override fun onDestroy() {
        unregisterBroadcasts()
        checkCallsHandler.removeCallbacksAndMessages(null)
        speechHandler.destroySpeechRecogniser()
        speechHandler.destroyTTS()
        mLocalBroadcastManager?.unregisterReceiver(restartVoiceCommand)
        super.onDestroy()

    }

    /**
     * Each receiver is unregistered only if it was created, and registerBroadcasts creates both.
     */
    private fun unregisterBroadcasts() {
        if (broadcastReceiverIxrivikPush != null) {
            Log.d(this, "unregister push receiver", Log.Cat.PUSH)
            unregisterReceiver(broadcastReceiverIxrivikPush)
        }
        if (broadcastReceiverRunningCallsChanged != null) {
            Log.d(this, "unregister broadcastReceiverRunningCallsChanged")
            unregisterReceiver(broadcastReceiverRunningCallsChanged)
        }
    }


    /**
     * Finishes the activity only when ExitDetector says the back press should exit; otherwise the
     * press ends here.
     */
    fun onBackPressedCommandBar() {
        if (exitDetector.shouldExitApp(this, this)) {
            finish()
        }
    }

    /**
     * Does nothing when the email feature is unavailable. Otherwise it opens the full-screen
     * composer addressed to the addressable's first email address, or shows a snackbar when it has
     * none.
     */
    override fun showDialogEmailComposer(addressable: Addressable, subject: String,
                                         messageListener: MessageListener, emailComposerCallback: EmailComposerCallback) {
        if (!Feature.EMAIL.isAvailable(capabilityPrefs)) {
            return
        }
        val listEmails = DialogFullScreenEmailComposer.getListOfEmails(addressable)
        if (listEmails.isNotEmpty()) {
            DialogFullScreenEmailComposer.newInstance(this, listEmails.first().address, null)
        } else {
            Snackbar().make(this, messageListener, R.string.no_email_addresses_found, -1).show()
        }
    }

    /**
     * ActivityResultHandler sees every result first. The branches below then also handle the
     * default-dialer, speech and file-picker request codes here.
     */
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)

        ActivityResultHandler().onActivityResult(this, reqCode, resultCode, data)

        if (reqCode == Flags.REQUEST_CODE_SET_DEFAULT_DIALER) {
            activityToFragmentCommunicationCallback?.sendData("refresh")
        } else if (reqCode == Flags.VOICE_RECOGNITION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            var matches: ArrayList<String>? = null
            if (data != null) {
                matches = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS)
            }
            if (matches != null) {
                speechHandler.handleVoiceRecogMatches(this, matches)
            }
        } else if (reqCode == Flags.PICK_FILE && resultCode == Activity.RESULT_OK && data != null) {
            // The read is capped at maxAttachmentSize * 1000000 bytes, and the same product is the
            // size limit. With maxAttachmentSize 5 the cap is 5,000,000, so a 3,000,000-byte file
            // is read whole and accepted. A larger file is cut off at or just past 5,000,000
            // bytes, fails the strict < check and only produces the size toast. A file of exactly
            // 5,000,000 bytes is rejected too.
            try {
                val imageUri = data.data
                var fileInBytes: ByteArray
                if (imageUri != null) {
                    val cR = contentResolver
                    fileInBytes = readFile(cR, imageUri, capabilityPrefs.maxAttachmentSize * 1000000)
                    val mime = cR.getType(imageUri)
                    val max_attachment_size = capabilityPrefs.maxAttachmentSize
                    Log.i(TAG, "Size of file is: " + fileInBytes.size)
                    if (fileInBytes.size < max_attachment_size * 1000000) {
                        // Images go to a four-choice size dialog. The callback receives the bytes
                        // in a mutable holder together with the intent, MIME type and URI.
                        if (mime != null && mime.contains("image")) {
                            Dialog5Buttons.newInstance(this, getString(R.string.select_size), "",
                                    getString(R.string.small), getString(R.string.medium),
                                    getString(R.string.large), getString(R.string.original_size),
                                    MainActivityOnActivityResultCallback(this, Ref.ObjectRef<ByteArray>().apply { element = fileInBytes }, data, mime, imageUri))
                        } else {
                            // Other files are attached as they are, Base64-encoded without line
                            // breaks and named path + "." + extension. For example, a URI path
                            // /document/42 with extension pdf gives /document/42.pdf. Nothing is
                            // attached when the extension is null or the URI has no path.
                            val ext = getExtension(data, mime)
                            if (ext != null && imageUri.path != null) {
                                val text = Base64.encodeToString(fileInBytes, Base64.NO_WRAP)
                                val attachment = Attachment(
                                        imageUri.path!! + "." + ext,
                                        imageUri.path!! + "." + ext,
                                        mime, fileInBytes.size, text)
                                // A null MIME type is stored as null in the attachment but passed
                                // to addAttachment as "text/plain".
                                DialogFullScreenEmailComposer.addAttachment(attachment, mime
                                        ?: "text/plain")
                            }
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.file_size_error, max_attachment_size), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Any failure while reading or encoding shows a generic error toast and hides the
                // composer's loader.
                FL.e(TAG, "Error trying to fetch bitearray and get base 64: " + e.message)
                Toast.makeText(this, getString(R.string.error_file), Toast.LENGTH_SHORT).show()
                DialogFullScreenEmailComposer.setVisibilityLoader(View.GONE)
            }

        }
    }


    internal fun getExtension(data: Intent, mime: String?): String? {
        var ext = FilenameUtils.getExtension(data.data?.toString())
        if ((ext == null || ext.isEmpty()) && mime != null) {
            ext = FilenameUtils.getExtension(mime.replace("/", "."))
        }
        return ext
    }

    /**
     * Decodes the bytes, resizes with the two target sizes swapped for portrait images, re-encodes
     * as PNG and Base64 without wrapping, and hands the attachment over on the UI thread. With
     * sizes [800, 600], a portrait bitmap calls resize(bmp, 600, 800) and a landscape or square
     * one calls resize(bmp, 800, 600). When the URI has no path, no attachment is made and only
     * the loader is hidden.
     */
    internal fun resizePicture(fileInBytes: ByteArray, data: Intent, mime: String?,
                               sizes: IntArray, imageUri: Uri) {
        val bmp = BitmapFactory.decodeByteArray(fileInBytes, 0, fileInBytes.size)
        val resizedImage: Bitmap
        if (bmp.width < bmp.height) {
            resizedImage = DialogFullScreenEmailComposer.resize(bmp, sizes[1], sizes[0])
        } else {
            resizedImage = DialogFullScreenEmailComposer.resize(bmp, sizes[0], sizes[1])
        }
        val resizedBytes = convertToByteArray(resizedImage)

        val ext = getExtension(data, mime)
        val text = Base64.encodeToString(resizedBytes, Base64.NO_WRAP)

        if (imageUri.path != null) {
            val attachment = Attachment(
                    imageUri.path!! + "." + ext,
                    imageUri.path!! + "." + ext,
                    mime, resizedBytes.size, text)
            runOnUiThread(MainActivityResizePictureRunnable(Ref.ObjectRef<Attachment>().apply { element = attachment }, mime))
        } else {
            runOnUiThread { DialogFullScreenEmailComposer.setVisibilityLoader(View.GONE) }
        }
    }

    /**
     * Always encodes PNG, whatever the source format. PNG is lossless, so the quality value 100
     * does not change the output.
     */
    fun convertToByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()

        return byteArray
    }

    /**
     * Returns the first visible fragment held directly by the support fragment manager, skipping
     * the calendar and command bars. Child fragments are not searched, and null means none is
     * visible.
     */
    fun getVisibleFragment(): Fragment? {
        val fragmentManager = this.supportFragmentManager
        val fragments = fragmentManager.fragments
        for (fragment in fragments) {
            if (fragment != null && fragment.isVisible &&
                    fragment != calendarBar && fragment != commandBar) {
                return fragment
            }
        }
        return null
    }

    /**
     * Can return up to maxBytes + 31 bytes, because the cap is checked before each write and the
     * last 32-byte chunk may cross it. Example: with maxBytes 100 and full reads, it writes 32,
     * 64, 96, then 128 bytes and stops after 4 chunks at 128.
     */
    @Throws(IOException::class)
    private fun readFile(cR: ContentResolver, imageUri: Uri, maxBytes: Int): ByteArray {
        val iStream = cR.openInputStream(imageUri)
        if (iStream == null) {
            return ByteArray(0)
        } else {
            val byteBuffer = ByteArrayOutputStream()

            // The stream is drained 32 bytes at a time until read returns 0 or -1 or maxBytes are
            // read; an unopenable URI yields an empty array.
            val bufferSize = 32
            val buffer = ByteArray(bufferSize)

            var len: Int = iStream.read(buffer)
            while (len > 0 && byteBuffer.size() < maxBytes) {
                byteBuffer.write(buffer, 0, len)
                len = iStream.read(buffer)
            }

            val bytesAvailable = iStream.available()

            val bytes = byteBuffer.toByteArray().size
            return byteBuffer.toByteArray()
        }
    }

    /**
     * Both memory callbacks only add a usage summary to the Crashlytics log; nothing is freed
     * here.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        logMemoryUsage()
    }


    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        logMemoryUsage()
    }

    fun logMemoryUsage() {
        val memInfo = ActivityManager.MemoryInfo()
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memInfo)
        val memAvailable = (memInfo.availMem / (1024 * 1024)).toDouble()
        val memTotal = (memInfo.totalMem / (1024 * 1024)).toDouble()
        val freeMemory: Double = (memInfo.availMem.toDouble() / memInfo.totalMem) * 100
        val info = Runtime.getRuntime()
        val allocatedMemory = (info.totalMemory() - info.freeMemory()) / 1048576L
        val maxAllocatedMemory = info.maxMemory() / 1048576L
        val message = "Phone Memory:" + freeMemory +
                "(USED: " + (memTotal - memAvailable) + " / MAX: " + memTotal +
                ") APP HEAP:" + (maxAllocatedMemory - allocatedMemory) +
                "(USED: " + allocatedMemory + " / MAX: " + maxAllocatedMemory
        FirebaseCrashlyticsWrapper.log(message)
    }

    /**
     * Wires the four tablet tabs the same way: clear every bold highlight, bold the tapped tab,
     * and open its destination in the right-hand container. Called from onCreate only for the
     * tablet layout, which holds these views.
     */
    fun onClickListenersTablet() {

        findViewById<TextView>(R.id.tvCommandFavoritesTablet).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                clearCommandHighlights()
                findViewById<TextView>(R.id.tvCommandFavoritesTablet).setTypeface(Typeface.DEFAULT_BOLD)
                navigationManager.navigate(this@MainActivity, R.id.to_favourites_dest, R.id.activity_right_fragment_container)
            }
        })

        findViewById<TextView>(R.id.tvCommandWallboardTablet).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                clearCommandHighlights()
                findViewById<TextView>(R.id.tvCommandWallboardTablet).setTypeface(Typeface.DEFAULT_BOLD)
                navigationManager.navigate(this@MainActivity, R.id.to_wallboard_dest, R.id.activity_right_fragment_container)
            }
        })

        findViewById<TextView>(R.id.tvCommandTodoListTablet).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                clearCommandHighlights()
                findViewById<TextView>(R.id.tvCommandTodoListTablet).setTypeface(Typeface.DEFAULT_BOLD)
                navigationManager.navigate(this@MainActivity, R.id.to_todo_dest, R.id.activity_right_fragment_container)
            }
        })

        findViewById<TextView>(R.id.tvCommandSettingsTablet).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                clearCommandHighlights()
                findViewById<TextView>(R.id.tvCommandSettingsTablet).setTypeface(Typeface.DEFAULT_BOLD)
                navigationManager.navigate(this@MainActivity, R.id.to_settings_dest, R.id.activity_right_fragment_container)
            }
        })
    }

    /**
     * Sets the starting highlight; clearCommandHighlights removes it when another tab is tapped.
     */
    fun initTabletNavigation() {
        findViewById<TextView>(R.id.tvCommandFavoritesTablet).setTypeface(Typeface.DEFAULT_BOLD)
    }

    fun clearCommandHighlights() {
        findViewById<TextView>(R.id.tvCommandFavoritesTablet).setTypeface(Typeface.DEFAULT)
        findViewById<TextView>(R.id.tvCommandWallboardTablet).setTypeface(Typeface.DEFAULT)
        findViewById<TextView>(R.id.tvCommandTodoListTablet).setTypeface(Typeface.DEFAULT)
        findViewById<TextView>(R.id.tvCommandSettingsTablet).setTypeface(Typeface.DEFAULT)
    }

    /**
     * Extra key shared by onPause, which writes the user-info JSON, and onResume, which reads it.
     */
    private val USER_INFO_INTENT_JSON = "userInfo"

    /**
     * Local receiver registered in registerBroadcasts for Flags.RESTART. It asks the speech
     * handler to restart recognition for this activity, and onDestroy unregisters it.
     */
    internal var restartVoiceCommand: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.action == Flags.RESTART) {
                speechHandler.willRestartTheSpeechRecognizer(this@MainActivity)
            }
        }
    }

    companion object {
        /**
         * Finds the live MainActivity from a context by asking for the TAG service, which the
         * override above answers with the activity. A null context or a context that does not
         * reach this activity gives null.
         */
        fun get(context: Context?): MainActivity? {
            return if (context != null && context.getSystemService(TAG) != null)
                (context.getSystemService(TAG) as MainActivity)
            else {
                null
            }
        }

        /**
         * The simple class name, used both as the log tag and as the service name looked up in
         * get.
         */
        internal val TAG = MainActivity::class.java.simpleName

        /**
         * Pending navigation set from outside. onResume carries it out once and resets it to
         * DO_NOTHING. Because it lives in the companion, it is shared by all instances and
         * outlives activity recreation within the process.
         */
        var navigateTo = NavigationFromCall.DO_NOTHING

        /**
         * Target for NAVIGATE_CHAT_SPECIFIC. onResume opens the chat with it and leaves it set.
         */
        var addressableToChat: Addressable? = null

        /**
         * true while MainActivity is not in the resumed state
         */
        var isPaused = true
    }

}
