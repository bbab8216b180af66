/*
 * Sets up the application process: it starts Koin with the app's modules, configures file logging,
 * starts the SIP side and applies the saved dark mode. It then watches the network and broadcasts
 * locally whether an internet connection is present. The companion object holds shared state: the
 * single SIP broadcast receiver, its event handler, and lazily injected preferences and helpers.
 * onCreate must start Koin before calling initServices, because initServices reads injected
 * properties. onTerminate unregisters the network callback on API N and above, and unregisters the
 * SIP receiver.
 */
package com.ixrivik.android

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bosphere.filelogger.FL
import com.bosphere.filelogger.FLConfig
import com.bosphere.filelogger.FileFormatter
import com.ixrivik.android.broadcastreceivers.BroadcastReceiverAirplaneMode
import com.ixrivik.android.broadcastreceivers.SimStateChangedReceiver
import com.ixrivik.android.dialer.CallAudioHandler
import com.ixrivik.android.dialer.CallManager
import com.ixrivik.android.enums.DarkModeType
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.service.apiModule
import com.ixrivik.android.service.authModule
import com.ixrivik.android.service.repoModule
import com.ixrivik.android.service.serviceModule
import com.ixrivik.android.service.viewModelModule
import com.ixrivik.android.service.ixrivikModule
import com.ixrivik.android.sip.SIPBroadcastReceiver
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.Res
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.storage.LogFile
import com.ixrivik.android.util.logging.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

class App : Application() {

    /**
     * KOIN control
     *
     *
     * some services are still here for earlier running
     */

    companion object : KoinComponent {
        val TAG = App::class.java.simpleName

        /**
         * Null until the first subscribeToCallsNotifications call creates it; after that the same
         * instance is unregistered and re-registered rather than replaced.
         */
        private var sipBroadcastReceiver: SIPBroadcastReceiver? = null
        /**
         * When this is already set before the first subscribe, that handler is used; otherwise
         * subscribeToCallsNotifications installs its own default handler here.
         */
        var SIPHandler: SIPBroadcastReceiver.SIPEventHandler? = null

        /**
         * Sets the ChromeBook flag and trims the existing log via LogFile. It then sends every
         * level (minLevel 0) to a file in the "ixrivik" folder under the log directory.
         */
        fun initialisationOfTheLogToFileLogic(context: Context) {
            Flags.isChromeBook = context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management")
            LogFile.normalizeLogFileSize(context)
            FL.init(
                FLConfig.Builder(context)
                    .minLevel(0)
                    .logToFile(true)
                    .dir(File(LogFile.getLogDir(context), "ixrivik"))
                    .formatter(object : FileFormatter {
                        // Builds each file line as "<time> v.<versionCode> <level>/<tag> : <msg>",
                        // for example "... v.42 D/App : started", with the time in month, day and
                        // milliseconds form.
                        override fun formatLine(timestamp: Long, lvl: String, tag: String, msg: String): String {
                            val sdf = SimpleDateFormat(
                                "MM dd HH:mm:ss.SSS",
                                Locale.getDefault()
                            )
                            val date = Date(timestamp)
                            val pInfo: PackageInfo? = context?.packageManager?.getPackageInfo(context?.packageName, 0)
                            var version = ""
                            try {
                                // longVersionCode exists only from API 28 (P); earlier releases
                                // use versionCode. A null pInfo gives the text "null", because
                                // toString is called on a nullable value. An exception leaves
                                // version empty, giving "v. ".
                                version =
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo?.longVersionCode.toString() else pInfo?.versionCode.toString()

                            } catch (e: Exception) {
                                Log.e(TAG, "Error trying to get version ${e.message}")
                            }

                            return sdf.format(date) + " v." + version + " " + lvl + "/" + tag + " : " + msg
                        }

                        // Every record goes to one fixed file name whatever the time, so file size
                        // is controlled only by normalizeLogFileSize at init.
                        override fun formatFileName(time: Long): String {
                            return "ixrivik_log.txt"
                        }
                    })
                    .retentionPolicy(0)
                    .build()
            )
            // Logging is turned on only after FL.init has its configuration.
            FL.setEnabled(true)
        }

        /**
         * For network change detection
         */
        fun hasInternetConnection(context: Context): Boolean {
            val connMgr =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networks = connMgr.allNetworks
            for (network in networks) {
                val networkInfo = connMgr.getNetworkCapabilities(network)
                FL.d(TAG, "NETWORK connection data. NETWORK INFO IS: $networkInfo")
            }
            return connMgr.activeNetwork != null
        }

        fun initServices(context: Context) {
            SIPManager()
            // The receiver is registered before the SIP service is toggled, so events raised while
            // it starts reach SIPHandler.
            subscribeToCallsNotifications(context)
            // Reading the koin property forces the lazy injection to resolve now rather than at
            // first use; the same applies to res, callAudioHandler and ixrivikPrefs below.
            capabilityPrefs.getKoin()
            // The last argument passed as false, with the call strategy read from capabilityPrefs,
            // decides how the SIP service is toggled at startup.
            SIPManager.toggleSipService(context, ixrivikPrefs, capabilityPrefs.callStrategy, false)
            val callScreenHandler: CallScreenHandler by inject()
            val callManager: CallManager by inject()
            // Stored call-screen data is cleared only when no GSM call is active, so a call in
            // progress during process start keeps its data.
            if (callManager.numberOfActiveGSMCalls() == 0) {
                callScreenHandler.removeHashmapData()
            }

            res.getKoin()
            callAudioHandler.getKoin()

            ixrivikPrefs.getKoin()

            // A null darkMode leaves the AppCompat night mode at its default.
            ixrivikPrefs.darkMode?.let {
                when (it) {
                    DarkModeType.SYSTEM -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    DarkModeType.LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    DarkModeType.DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        }

        /* CALL NOTIFICATIONS */

        fun subscribeToCallsNotifications(context: Context) {
            if (sipBroadcastReceiver == null) {

                if (SIPHandler == null) {
                    SIPHandler = object : SIPBroadcastReceiver.SIPEventHandler {
                        // Screen-size, incoming-call and outgoing-call events reach this default
                        // handler but are ignored.
                        override fun onScreenSizeUpdated(expanded: Boolean) {

                        }

                        override fun onIncomingCall(callId: String?) {
                        }

                        override fun onOutgoingCall(callId: String?) {
                        }

                        // Passed on as Flags.CALL_UPDATED so that locally registered screens can
                        // refresh.
                        override fun onCallUpdated(callId: String?) {
                            val broadcastManager = LocalBroadcastManager.getInstance(context)
                            broadcastManager.sendBroadcast(Intent(Flags.CALL_UPDATED))
                        }

                        // Does nothing when SIPManager.instance is null.
                        override fun onAnswerCall(callId: String?) {
                            SIPManager.instance?.answerCallFromSIPHandler(callId)
                        }

                        // The rejection is logged to analytics before the SIP call is hung up.
                        override fun onRejectCall(callId: String?) {
                            val ixrivikAnalytics: IxrivikAnalytics by inject()
                            ixrivikAnalytics.logEvent(AnalyticsEvent.VOIP_CALL_REJECT)
                            SIPManager.instance?.hangupCall(callId)
                        }

                        // The message travels in the "error" extra of a Flags.SIP_ERROR_SETTINGS
                        // broadcast.
                        override fun onSIPError(callId: String?, errorMessage: String) {
                            val broadcastManager = LocalBroadcastManager.getInstance(context)
                            broadcastManager.sendBroadcast(Intent(Flags.SIP_ERROR_SETTINGS).apply {
                                putExtra("error", errorMessage)
                            })
                        }
                    }
                }

                sipBroadcastReceiver = SIPBroadcastReceiver(SIPHandler!!)
            } else {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(sipBroadcastReceiver!!)
            }

            // The receiver gets only these seven SIP events from LocalBroadcastManager.
            val intentFilter = IntentFilter().apply {
                addAction(SIPBroadcastReceiver.EVENT_INCOMING_CALL)
                addAction(SIPBroadcastReceiver.EVENT_CALL_UPDATED)
                addAction(SIPBroadcastReceiver.EVENT_SCREEN_SIZE_UPDATED)
                addAction(SIPBroadcastReceiver.EVENT_ERROR)
                addAction(SIPBroadcastReceiver.EVENT_ANSWER_CALL)
                addAction(SIPBroadcastReceiver.EVENT_OUTGOING_CALL)
                addAction(SIPBroadcastReceiver.EVENT_REJECT_CALL)
            }

            LocalBroadcastManager.getInstance(context).registerReceiver(sipBroadcastReceiver!!, intentFilter)
        }

        /**
         * The receiver instance is kept after unregistering, so a later subscribe reuses it.
         */
        fun unSubscribeFromCallsNotifications(context: Context) {
            sipBroadcastReceiver?.run { LocalBroadcastManager.getInstance(context).unregisterReceiver(this) }
        }

        /**
         * Each of these is resolved from Koin on first access, so it must not be read before
         * startKoin has run in onCreate.
         */
        val capabilityPrefs: CapabilityPrefs by inject()
        val ixrivikPrefs: IxrivikPreferences by inject()
        val callAudioHandler: CallAudioHandler by inject()
        val res: Res by inject()

        /**
         * Used only below API N, where there is no default-network callback; it limits callbacks
         * to networks that offer internet and are not restricted.
         */
        internal val request: NetworkRequest = NetworkRequest.Builder().apply {
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        }.build()
    }

    /**
     * Kept so that onTerminate can unregister the callback it registered.
     */
    private var connectivityManager: ConnectivityManager? = null

    override fun onCreate() {
        super.onCreate()

        // Runs first, because the logger, initServices and the companion's injected properties all
        // depend on Koin.
        startKoin {
            androidLogger(Level.DEBUG)
            androidContext(this@App)
            modules(
                listOf(
                    ixrivikModule,
                    authModule,
                    apiModule,
                    serviceModule,
                    viewModelModule,
                    repoModule
                )
            )
        }

        initialisationOfTheLogToFileLogic(applicationContext)
        initServices(applicationContext)

        startConnectivityManager()
        // Flags.UNKNOWN is filled from string resources only after the services have started.
        Flags.UNKNOWN = applicationContext.getString(R.string.unknown)
    }

    /**
     * Every registration of component callbacks also calls BroadcastReceiverAirplaneMode.register.
     */
    override fun registerComponentCallbacks(callback: ComponentCallbacks?) {
        super.registerComponentCallbacks(callback)
        BroadcastReceiverAirplaneMode.register(applicationContext)
    }

    /**
     * On API N and above it follows the system default network; below that it uses request. A
     * failure is only logged, leaving no network callback registered.
     */
    private fun startConnectivityManager() {
        try {
            connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager?.registerDefaultNetworkCallback(networkCallback)
            } else {
                connectivityManager?.registerNetworkCallback(request, networkCallback)
            }
        } catch (e: Exception) {
            FL.e(TAG, "Error trying to start network ${e.message}")
        }
    }

    /**
     * As a property initializer this is built during construction, so it already exists when
     * onCreate registers it.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            FL.d(TAG, "NETWORK gained active connection")
            // Besides reporting the state, regaining a network also switches back to the preferred
            // call strategy.
            logNetworkConnectionDataIfNoNetworkStopCalling()
            SimStateChangedReceiver.switchBackToPreferredCallStrategy()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            FL.d(TAG, "NETWORK losing active connection ++++++++++")
            logNetworkConnectionDataIfNoNetworkStopCalling()
        }
    }

    /**
     * Checks the state again instead of trusting the event: after onLost another network may still
     * be active, and then HAS_INTERNET is sent.
     */
    private fun logNetworkConnectionDataIfNoNetworkStopCalling() {
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        if (!hasInternetConnection(this)) {
            broadcastManager.sendBroadcast(Intent(Flags.NO_INTERNET))
        } else {
            broadcastManager.sendBroadcast(Intent(Flags.HAS_INTERNET))
        }
    }

    /**
     * Tears down the registrations made in onCreate: the network callback (API N and above) and
     * the SIP receiver.
     */
    override fun onTerminate() {
        super.onTerminate()
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        }
        unSubscribeFromCallsNotifications(applicationContext)

    }
}
