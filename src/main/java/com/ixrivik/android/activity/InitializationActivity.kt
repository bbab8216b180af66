/*
 * Routes the app at launch to the first-startup screen, the credentials screen, or a startup
 * initialization that opens the main screen when it succeeds. onStart and onNewIntent both go
 * through decideStartUpMode, which uses startUpCalled to ignore repeat calls for one second.
 * Initialization failures pass through shouldTryAgain and isCriticalError, and then through error
 * dialogs that end the session and return to the credentials screen. A single tryAgainCounter is
 * shared by initialization retries, session-termination retries and IgnoreErrorHandlerImpl, so
 * retries used by one path leave fewer for the others. Rx subscriptions are added to
 * compositeDisposable and observed on the main thread.
 */
package com.ixrivik.android.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.server.error.RetrofitErrorDialogFactory
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.analytics.AnalyticsScreen
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.viewmodel.AuthViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.inject

class InitializationActivity : BaseActivity() {

    /**
     * Koin supplies these dependencies lazily, on first access.
     */
    val me: Me by inject()
    val callScreenHandler: CallScreenHandler by inject()
    val capabilityPrefs: CapabilityPrefs by inject()
    val stringFormatter: StringFormatter by inject()

    val viewModel: AuthViewModel by viewModel()

    /**
     * Debounce flag. decideStartUpMode sets it and a main-looper callback clears it one second
     * later.
     */
    var startUpCalled: Boolean = false
    private var job: CompletableJob = Job()
    /**
     * Scope on Dispatchers.Default. Code launched from decideStartUpMode runs off the main thread.
     */
    private var coroutineScope = CoroutineScope(job + Dispatchers.Default)

    /**
     * Returns false when no network is active. Only a connected active network counts as online.
     */
    private fun isConnected() : Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected)
    }

    /**
     * Sets the branded welcome text and records the tablet and Chromebook flags. Other code reads
     * these through Flags.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FL.d("InitActivity","Call Activity InitActivity onCreate")

        setContentView(R.layout.activity_initialization)
        val welcomeText = getString(R.string.initializing_welcome_text)
        val welcomeTextTestBrand = stringFormatter.getBrandedString(welcomeText)
        val welcomeTextView = findViewById<TextView>(R.id.initializing_welcome_text)
        welcomeTextView.text = welcomeTextTestBrand
        // A device counts as a Chromebook when the package manager reports the Chromium ARC
        // device-management system feature.
        Flags.isTablet = orientationUtil.IsTabletOrChromebook(this)
        Flags.isChromeBook = packageManager.hasSystemFeature("org.chromium.arc.device_management")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that startMainActivityWithData and
        // startCredentialsActivity forward the new action, data and extras.
        setIntent(intent)
        decideStartUpMode()
    }

    override fun onStart() {
        super.onStart()
        // decideStartUpMode only queues a coroutine and returns at once. When launched from boot,
        // the activity therefore finishes here whatever the start-up decision turns out to be.
        decideStartUpMode()
        if (Flags.fromBoot) {
            Flags.fromBoot = false
            finish()
        }
    }

    private fun decideStartUpMode() {
        // Runs the start-up logic at most once within a second
        with(coroutineScope) {
            launch {
                // The flag is checked and set inside the coroutine, not on the calling thread. Two
                // calls within the same second, such as onNewIntent followed by onStart, run the
                // branch below only once.
                if (!startUpCalled) {
                    FL.d("InitActivity","decideStartUpMode Init")
                    startUpCalled = true
                    Handler(Looper.getMainLooper()).postDelayed({
                        startUpCalled = false
                    }, 1000)
                    // Branches are checked in order. The first-startup screen wins over
                    // authentication, and only an authenticated user reaches startInitialization.
                    when {
                        prefs.showFirstStartupScreen() -> {
                            navigationManager.startFirstStartupActivity(this@InitializationActivity)
                        }
                        !prefs.isAuthenticated -> {
                            startCredentialsActivity()
                        }
                        else -> {
                            startInitialization()
                        }
                    }
                } else FL.d("InitActivity","decideStartUpMode already called")
            } } }

    /**
     * Executes the initialization by calling the corresponding ViewModel functions
     */

    internal fun startInitialization() {
        // On success, starts or stops the SIP service according to the call strategy, then opens
        // MainActivity. On failure, retries by calling itself again while shouldTryAgain allows
        // it. Otherwise it shows an error dialog with the exception's contextual message, or an
        // empty string.
        FL.d("STATUS", "Call Activity STATUS INIT is: " + me.status)
        compositeDisposable.addAll(
                viewModel.initStartup(false, me)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            SIPManager.toggleSipService(this, prefs, capabilityPrefs.callStrategy, false)
                            startMainActivityWithData()
                        }, { throwable: Throwable ->
                            val retrofitException = asRetrofitException(throwable)
                            if(shouldTryAgain(retrofitException)) {
                                startInitialization()//retry
                            } else {
                                showInitializationErrorDialog(retrofitException, retrofitException.contextualMessage ?: "")
                            }
                        })
        )
    }

    /**
     * Forwards the launching intent's action, data and extras to MainActivity, so a notification
     * or deep link is handled there. CLEAR_TOP is set on the new intent.
     */
    protected fun startMainActivityWithData() {
        FL.d("InitActivity","Call Activity startMainActivityWithData")
        try {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            val notifyIntent = getIntent()
            intent.action = notifyIntent.action
            intent.data = notifyIntent.data
            val extras = notifyIntent.extras

            // Copy the extras of the launching intent
            if (extras != null) {
                intent.putExtras(extras)
            }

            startActivity(intent)
            // Finishing removes this screen from the back stack. Any exception while starting is
            // only logged, and the activity then stays open.
            finish()
        } catch (ex: Exception) {
            FL.d("InitActivity","Call Activity startMainActivityWithData Error: " + ex.localizedMessage)
        }
    }

    /**
     * Specific errors get their own dialog first. For any other error, dismissing the dialog ends
     * the session and opens login, but only while connected; offline, the user stays on this
     * screen.
     */
    private fun showInitializationErrorDialog(retrofitException: RetrofitException, errorMessage: String) {
        if (!handleSpecificErrors(retrofitException, errorMessage)) {
            RetrofitErrorDialogFactory().createDialog(retrofitException, this, errorMessage)
                    .apply {
                        setDismissListener(DialogInterface.OnDismissListener {
                            if(isConnected()) {
                                terminateSessionAndStartLoginActivity()
                            }
                        })
                    }
                    .show(this)
        }
    }

    /**
     * IgnoreErrorHandlerImpl lets the view model skip errors that will not be retried. On success
     * the credentials screen opens. On failure, the termination error dialog is shown.
     */
    private fun terminateSessionAndStartLoginActivity() {
        compositeDisposable.addAll(
                viewModel.terminateSession(IgnoreErrorHandlerImpl(), me)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            startCredentialsActivity()
                        }, { throwable ->
                            showInitializationTerminationErrorDialog(asRetrofitException(throwable))
                        })
        )
    }

    /**
     * When this dialog is dismissed, shouldTryAgain is called. That uses up one attempt from the
     * shared counter and either retries termination or goes straight to the credentials screen.
     */
    private fun showInitializationTerminationErrorDialog(retrofitException: RetrofitException) {
        RetrofitErrorDialogFactory().createDialog(retrofitException, this, retrofitException.contextualMessage
                ?: "")
                .apply {
                    setDismissListener(DialogInterface.OnDismissListener {
                        if (shouldTryAgain(retrofitException)) {
                            terminateSessionAndStartLoginActivity()
                        } else {
                            startCredentialsActivity()
                        }
                    })
                }
                .show(this)
    }

    /**
     * Check for certain errors that should be handled differently
     * @param retrofitException [RetrofitException] with the received [RetrofitException.Category]
     * @param errorMessage
     * @return [Boolean] **true** in case of a handled error or **false** if the error was not recognized
     */
    private fun handleSpecificErrors(retrofitException: RetrofitException, errorMessage: String): Boolean {
        // A device that is no longer registered gets an extra explanation in the dialog. On
        // dismiss, the session is always terminated, with no connectivity check.
        return if (retrofitException.isDeviceNotRegistered()) {
            val additionalInformation = getString(R.string.error_message_no_phone_registered_anymore)
            RetrofitErrorDialogFactory().createDialog(retrofitException, this,
                    getFinalErrorMessage(errorMessage, additionalInformation))
                    .apply {
                        setDismissListener(DialogInterface.OnDismissListener {
                            terminateSessionAndStartLoginActivity()
                        })
                    }
                    .show(this)
            true
        } else {
            false
        }
    }

    /**
     * Combines the errorMessage and additionalErrorMessage if the latter isn't empty or equal to the errorMessage
     * @param errorMessage
     * @param additionalErrorMessage
     * @return [String] consisting of the errorMessage and additionalErrorMessage if it wasn't equal to the errorMessage
     */
    private fun getFinalErrorMessage(errorMessage: String, additionalErrorMessage: String): String {
        // Example: "Server error" and "No phone registered" give "Server error\nNo phone
        // registered". An empty additional message, or one equal to the first, leaves "Server
        // error" unchanged.
        var finalErrorMessage = errorMessage
        if (errorMessage != additionalErrorMessage && additionalErrorMessage.isNotEmpty()) {
            finalErrorMessage += "\n$additionalErrorMessage"
        }
        return finalErrorMessage
    }

    /**
     * Uses pre-decrement before comparing. The first failure gives 2 > 0, which retries. The
     * second gives 1 > 0, which retries. The third gives 0 > 0, which stops.
     */
    private var tryAgainCounter = 3// two retries
    /**
     * Checks whether there are tries left after a connection error or another non-critical error
     * @param retrofitException [RetrofitException] with the received [RetrofitException.Category]
     * @return [Boolean] **true** if there should be another try or **false** in case of a critical error or if there aren't any tries left
     */
    private fun shouldTryAgain(retrofitException: RetrofitException): Boolean {
        // A lost network connection and any non-critical error take the same path and spend one
        // attempt. Critical errors return false without touching the counter.
        return if (retrofitException.category == RetrofitException.Category.NO_NETWORK_CONNECTION) {
            --tryAgainCounter > 0
        } else if (isCriticalError(retrofitException)) {
            false
        } else {
            --tryAgainCounter > 0
        }
    }

    /**
     * Checks for certain error categories meaning that another try wouldn't succeed
     * @param retrofitException [RetrofitException] with the received [RetrofitException.Category]
     * @return [Boolean] **true** for a critical error and **false** otherwise
     */
    private fun isCriticalError(retrofitException: RetrofitException): Boolean = when (retrofitException.category) {
        // These eight categories are never retried and go straight to the error dialogs.
        RetrofitException.Category.REQUEST_PREPARATION_ERROR,
        RetrofitException.Category.HOST_ERROR,
        RetrofitException.Category.SSL_ERROR,
        RetrofitException.Category.REQUEST_ERROR,
        RetrofitException.Category.FORBIDDEN,
        RetrofitException.Category.RESPONSE_PROCESSING_ERROR,
        RetrofitException.Category.NO_PERSON,
        RetrofitException.Category.UNAUTHENTICATED -> true
        else -> false
    }

    /**
     * Starts the credentials activity.
     */
    internal fun startCredentialsActivity() {
        // Passes the current intent on, so its contents reach the credentials flow.
        navigationManager.startCredentialsActivity(this, intent)
    }

    /**
     * Declared as an inner class so it reads and decrements the activity's own tryAgainCounter.
     */
    inner class IgnoreErrorHandlerImpl : AuthViewModel.IgnoreErrorHandler {
        /**
         * Errors that will not be retried are ignored. Each call on a non-critical error uses up
         * one retry from the shared counter.
         */
        override fun shouldIgnoreError(retrofitException: RetrofitException): Boolean = !shouldTryAgain(retrofitException)
    }

    override fun onResume() {
        super.onResume()
        // Logs the referrer and records the splash screen view each time the activity resumes.
        FL.d("InitializationActivity", "onResume():Referrer: ${this.referrer}")
        ixrivikAnalytics.logScreenView(this, AnalyticsScreen.SPLASH, null)
    }

    companion object {
        private const val TAG = "InitializationActivity"
    }
}
