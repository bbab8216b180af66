/*
 * Runs sign-in startup and sign-out as chains of Completable steps. initStartup picks one of four
 * paths from freshLogin, the repository's initialized flag and whether Me is loaded; the fuller
 * paths register the device and load settings and user info before completeStartup.
 * terminateSession unregisters the device, then logs out, then does local cleanup. Errors from
 * unregister and logout are either turned into completion or rethrown with a localized contextual
 * message. Each later step is wrapped in defer, so it is built only once the previous step has
 * completed.
 */
package com.ixrivik.android.viewmodel

import android.content.Context
import android.telephony.TelephonyManager
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.ViewModel
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.model.dto.LoginCredentials
import com.ixrivik.android.repository.AuthRepo
import com.ixrivik.android.repository.SettingsRepo
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.service.ClearDataJobService
import com.ixrivik.android.service.KeepAliveService
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.communication.IxrivikContactManager
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.DurationLogger
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.systemservicewrappers.TelephonyManagerWrapper
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Completable.defer
import org.koin.core.component.KoinComponent

class AuthViewModel(
    private val context: Context,
    private val authRepo: AuthRepo,
    private val settingsRepo: SettingsRepo,
    private val ixrivikContactManager: IxrivikContactManager,
    private val clearDataJobService: ClearDataJobService,
    private val ixrivikAnalytics: IxrivikAnalytics,
    private val telephonyManagerWrapper: TelephonyManagerWrapper
) : ViewModel(), KoinComponent {
 
    private val TAG = "AuthViewModel"
    /**
     * start() is called only on the branch that needs full initialization, while end() runs in
     * every completeStartup, including the branch that only reloads user info.
     */
    private val initializationDurationLogger = DurationLogger()

    fun login(loginCredentials: LoginCredentials): Completable {
        return authRepo.login(loginCredentials)
    }

    fun initStartup(freshLogin: Boolean, me: Me): Completable {
        Log.i(TAG, "initStartup()::freshLogin=$freshLogin")

        // Full initialization is considered on a fresh login or when the repository is not
        // initialized. Otherwise the user info is reloaded and startup is finished.
        if (freshLogin || !authRepo.isInitialized()) {
            initializationDurationLogger.start()

            return (
                if (freshLogin) {
                    initUserInfo(freshLogin, me)
                } else if(!freshLogin && !me.isLoaded) {
                    authRepo.loadServerVersion()
                            .andThen(defer { initUserInfo(freshLogin, me) })
                } else {
                    completeStartup()
                }
                )
        }

        return authRepo.loadUserInfo(me)
                .andThen(defer { completeStartup() })
    }

    private fun initUserInfo(freshLogin: Boolean, me: Me): Completable {
        Log.d(TAG, "initUserInfo()::")
        // Runs register, then capabilities, call strategy, user info and finish. The first step
        // that fails ends the chain with its error and skips every later step.
        return register(freshLogin, me)
            .andThen(defer { settingsRepo.loadCapabilities() })
            .andThen(defer { settingsRepo.loadCallStrategy() })
            .andThen(defer { authRepo.loadUserInfo(me) })
            .andThen(defer { completeStartup()})
    }

    private fun register(freshLogin: Boolean, me: Me): Completable {
        Log.d(TAG, "register()::")
        // The do-not-disturb status and the token refresh each wait for the step before them, so
        // the token is refreshed only after registration succeeds.
        return authRepo.registerMe(freshLogin)
            .andThen(defer { settingsRepo.loadDoNotDisturbStatus(me) })
            .andThen(defer { authRepo.refreshToken() })
    }

    @VisibleForTesting
    fun completeStartup(): Completable {
        // The side effects run when the chain is subscribed, not when this method is called. A
        // subscriber that has already disposed still gets the side effects but no completion
        // signal.
        return Completable.create() { emitter ->
            FL.d(TAG, "completeStartup()::")
            ixrivikAnalytics.logVersionNumbers()
            clearDataJobService.startJob(context)

            // The default contact is set up only when the phone reports an idle call state;
            // ringing or off-hook states skip it.
            if(telephonyManagerWrapper.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                FL.i(TAG, "Test Contact Creation FROM completeStartup -> no phone calls")
                ixrivikContactManager.initDefaultIxrivikContact()
            } else {
                FL.i(TAG, "Test Contact Creation completeStartup -> DO NOT INIT -> HAS CALLS")
            }

            initializationDurationLogger.end()

            if (!emitter.isDisposed) {
                emitter.onComplete()
            }
        }
    }

    fun reRegister(newMobileNumber: String): Completable {
        Log.i(TAG, "reRegister()::newMobileNumber=$newMobileNumber")
        return authRepo.reRegister(newMobileNumber)
    }


    /**
     * An unregister error goes through onUnregisterError. If it resolves to completion, logout
     * still runs; if it does not, the error stops the chain before logout. With a null handler,
     * only a device-not-registered error is tolerated.
     */
    fun terminateSession(ignoreErrorHandler: IgnoreErrorHandler?, me: Me): Completable {
        Log.d(TAG, "terminateLoginSession()::")
        return authRepo.unregisterDevice()
                .onErrorResumeNext { onUnregisterError(it.asRetrofitException(), ignoreErrorHandler, context.getString(R.string.error_message_unregister_phone)) }
                .andThen(defer { logout(me) })
    }

    private fun onUnregisterError(retrofitException: RetrofitException, ignoreErrorHandler: IgnoreErrorHandler?, contextualMessage: String? = null): Completable {
        return Completable.create { emitter ->
            Log.w(TAG, "onUnregisterError()::${retrofitException.toString()}")

            if(ignoreFailedUnregister(retrofitException, ignoreErrorHandler)) {
                if(!emitter.isDisposed){
                    emitter.onComplete()
                }
            } else {
                // The passed text is used only as a non-null test. The message that gets set is
                // always the unregister-phone string resource.
                contextualMessage?.let {
                    retrofitException.contextualMessage = context.getString(R.string.error_message_unregister_phone)
                }

                if (!emitter.isDisposed) {
                    emitter.onError(retrofitException)
                }
            }
        }
    }

    private fun ignoreFailedUnregister(retrofitException: RetrofitException, ignoreErrorHandler: IgnoreErrorHandler?): Boolean {
        return (shouldIgnoreError(retrofitException, ignoreErrorHandler) || retrofitException.isDeviceNotRegistered())
    }

    private fun logout(me: Me): Completable {
        Log.d(TAG, "logout()::")
        // A logout error goes through onLogoutError, and completeLogout runs only if that resolves
        // to completion.
        return authRepo.logout(me)
                 .onErrorResumeNext { onLogoutError(it.asRetrofitException()) }
                 .andThen(defer { completeLogout() })
    }

    private fun onLogoutError(retrofitException: RetrofitException): Completable {
        return Completable.create { emitter ->
            Log.w(TAG, "onLogoutError()::${retrofitException.toString()}")

            if(ignoreFailedLogout(retrofitException)) {
                if(!emitter.isDisposed) {
                    emitter.onComplete()
                }
            } else {
                retrofitException.contextualMessage = context.getString(R.string.error_message_logoff)

                if (!emitter.isDisposed) {
                    emitter.onError(retrofitException)
                }
            }
        }
    }

    private fun ignoreFailedLogout(retrofitException: RetrofitException): Boolean {
        // shouldIgnoreError is called here without a handler, so it returns false. Every logout
        // error is therefore rethrown with the logoff message, and local cleanup is skipped.
        return shouldIgnoreError(retrofitException)
    }

    private fun completeLogout(): Completable {
        // Local cleanup logs the logout event, clears the analytics user identity and stops the
        // keep-alive job.
        return Completable.create { emitter ->
            Log.d(TAG, "completeLogout()::")
            ixrivikAnalytics.logEvent(AnalyticsEvent.LOGOUT)
            ixrivikAnalytics.identifyUser(null)
            KeepAliveService.stopJob()

            if(!emitter.isDisposed){
                emitter.onComplete()
            }
        }
    }

    private fun shouldIgnoreError(retrofitException: RetrofitException, ignoreErrorHandler: IgnoreErrorHandler? = null): Boolean {
        // A null handler yields false, so without a handler no error is ignored.
        return ignoreErrorHandler?.shouldIgnoreError(retrofitException) ?: false
    }

    fun loadServerVersion(): Completable {
        Log.i(TAG, "loadServerVersion()::")
        return authRepo.loadServerVersion()
    }

    fun loadUserInfo(me: Me): Completable {
        Log.i(TAG, "loadUserInfo()::")
        return authRepo.loadUserInfo(me)
    }

    /**
     * Callers supply this to decide, for each error, whether a failed unregister may be treated as
     * success.
     */
    interface IgnoreErrorHandler {
        fun shouldIgnoreError(retrofitException: RetrofitException): Boolean
    }
}
