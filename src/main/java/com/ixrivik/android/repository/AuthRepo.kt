package com.ixrivik.android.repository

import android.content.Context
import android.preference.PreferenceManager
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.model.dto.LoginCredentials
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.preferences.IxrivikPreferences.InvalidPhoneNumberException
import com.ixrivik.android.server.model.AddressableObject
import com.ixrivik.android.server.model.LoginResponsePayload
import com.ixrivik.android.server.model.PresenceInfo
import com.ixrivik.android.server.model.RegisterDeviceRequestPayload
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.AuthApiService
import com.ixrivik.android.server.util.AddressableApiUtils
import com.ixrivik.android.service.FCMService
import com.ixrivik.android.util.VersionUtil
import com.ixrivik.android.util.IxrivikNotifications
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.model.AddressablePresenceInfo
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.UserInfo
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

class AuthRepo(
        private val context: Context,
        private val prefs: IxrivikPreferences,
        private val versionPrefs: VersionPrefs,
        private val versionUtil: VersionUtil,
        private val capabilityPrefs: CapabilityPrefs,
        private val ixrivikNotifications: IxrivikNotifications
) : KoinComponent {

    private val TAG = "AuthRepo"
    private val initialized = AtomicBoolean(false)
    /**
     * The service is looked up through Koin on every access, not kept in a field.
     */
    private val authApiService get() = getKoin().authApiService
    private val exceptionHandler = ExceptionHandler(TAG)

    fun isInitialized(): Boolean = initialized.get()

    fun login(loginCredentials: LoginCredentials): Completable {
        Log.i(TAG, "login()::")
        return authApiService.login(loginCredentials).flatMapCompletable {
            return@flatMapCompletable try {
                // Credentials are saved only on login. refreshToken() calls saveAuthData without
                // them, so it updates only the token data.
                saveAuthData(it, loginCredentials)
                Completable.complete()
            } catch (e: InvalidPhoneNumberException) {
                Completable.error(e)
            }
        }
    }

    /**
     * Renews the auth token if the preferences say it should be renewed. The stored renewal token
     * is used; if there is none, nothing is renewed. Any failure is reported as a
     * [RetrofitException] with a contextual message.
     */
    fun refreshToken(): Completable {
        Log.i(TAG, "refreshToken()::")
        // Returns at once, with no network call, when the preferences say no renewal is due.
        if (!prefs.shouldRenewAuthToken()) return Completable.complete()
        val refreshToken = prefs.renewalToken
        // An empty renewal token counts the same as a missing one. This matters because logout
        // stores "" instead of clearing the token.
        if (refreshToken.isNullOrEmpty()) return Completable.complete()

        return authApiService.refreshToken(refreshToken)
                .flatMapCompletable {
                    saveAuthData(it)
                    Completable.complete()
                }.onErrorResumeNext {
                    // Any failure, including one from saveAuthData, is rewrapped with the renewal
                    // message.
                    val newMessage = context.getString(R.string.error_message_renew_authentication)
                    return@onErrorResumeNext Completable.error(it.asRetrofitException()
                            .apply { contextualMessage = newMessage })
                }
    }

    /**
     * Sets AuthToken + renewal token + expiration timestamp to dao. Then it also saves User-name,
     * Password and MobileNumber if login credentials are given.
     */
    @Throws(InvalidPhoneNumberException::class)
    private fun saveAuthData(
            responsePayload: LoginResponsePayload,
            loginCredentials: LoginCredentials? = null
    ) {
        Log.d(TAG, "saveAuthData()::")
        with(prefs) {
            authToken = responsePayload.authToken
            // The renewal token and expiry are only overwritten when the response includes them,
            // so the previous values are kept otherwise.
            responsePayload.refreshToken?.let {
                saveRenewalToken(it)
            }
            responsePayload.getValidUntilCalendar()?.let {
                authTokenValidUntil = it
            }
        }
        if (loginCredentials != null) {
            // Saves user credentials to DAO
            prefs.saveUserName(loginCredentials.username)
            prefs.savePassword(
                    loginCredentials.password,
                    loginCredentials.shouldRememberPassword ?: false
            )
            try {
                // A missing mobile number is stored as "". By this point the auth token and user
                // name are already saved, so a rejected number leaves those in place.
                prefs.myMobileNumber = loginCredentials.mobileNumber?.number ?: ""
            } catch (e: InvalidPhoneNumberException) {
                exceptionHandler.logAndReport(e)
                // The error is rethrown so login() can turn it into a Completable error. It is
                // logged and reported here, before it leaves this method.
                throw e
            }
        }
    }

    /**
     * If logged in and FCM token is the same then no re-registration is executed. Fresh FCM token
     * triggers the update registration. Also during fresh logins triggers re-registration.
     */
    fun registerMe(freshLogin: Boolean): Completable {
        Log.i(TAG, "registerMe()::")
        // register if fcm token is new or we are freshly logged in
        if (freshLogin || prefs.isFcmTokenRefreshed) {
            val mobileNumber = prefs.myMobileNumber
            return register(mobileNumber)
        } else {
            return Completable.complete()
        }
    }

    /**
     * Checks if an FCM token exist in DAO. If not then, gets the FCM token and calls
     * register.
     */
    private fun register(newMobileNumber: String?): Completable {
        Log.d(TAG, "register()::newMobileNumber=$newMobileNumber")
        // With no stored FCM token, one is created first and the device is registered afterwards.
        return if (prefs.fcmToken != null) {
            registerDevice(newMobileNumber)
        } else {
            // gets the FCM token and calls register
            FCMService.createFCMToken(prefs)
                    .flatMapCompletable { registerDevice(newMobileNumber) }
        }
    }

    /**
     * Registers user phone number and unique device ID with its FCM token on webservice. And if the
     * registration is successful then mark that the FCM token is no longer to be refreshed.
     */
    private fun registerDevice(mobileNumber: String?): Completable {
        Log.d(TAG, "registerDevice()::mobileNumber=$mobileNumber")
        return authApiService.registerDevice(
                RegisterDeviceRequestPayload(
                        uuid = prefs.uniqueDeviceId, phoneNumber = mobileNumber,
                        pushServiceRegistrationId = prefs.fcmToken,
                        pushServiceId = RegisterDeviceRequestPayload.PushServiceId.FIREBASE_CLOUD_MESSAGING
                )
        )
                .onErrorResumeNext {
                    val newMessage = context.getString(R.string.error_message_register_phone)
                    return@onErrorResumeNext Completable.error(it.asRetrofitException()
                            .apply { contextualMessage = newMessage })
                }
                .doOnComplete {
                    // The flag is reset only after the server accepts the registration. After a
                    // failure the flag stays set, so the next registerMe() call registers again.
                    prefs.isFcmTokenRefreshed = false
                }
    }

    /**
     * If a mobile number exists in actual preferences and the new one is the same then we just
     * trigger register action. If it is different then the phone number was changed. So, we first
     * un-register the old and the register.
     */
    fun reRegister(newMobileNumber: String): Completable {
        Log.i(TAG, "reRegister()::newMobileNumber=$newMobileNumber")
        // If the number is unchanged, the device is only registered. If it differs, the device is
        // unregistered first, and register runs only if that succeeds, so a failed unregister
        // stops the whole chain.
        if (prefs.myMobileNumber == newMobileNumber) {
            return register(newMobileNumber)
        } else {
            // A failed unregister is rewrapped with its own message, so the caller can tell it
            // apart from a failed register.
            return authApiService.unregisterDevice()
                    .onErrorResumeNext {
                        val newMessage = context.getString(R.string.error_message_unregister_phone)
                        return@onErrorResumeNext Completable.error(it.asRetrofitException()
                                .apply { contextualMessage = newMessage })
                    }
                    .andThen(register(newMobileNumber))
        }
    }

    fun unregisterDevice(): Completable {
        Log.i(TAG, "unregisterDevice()::")
        return authApiService.unregisterDevice()
    }

    /**
     * Loads basic user information, stores the user name in the preferences and the user info in
     * [me].
     */
    fun loadUserInfo(me: Me): Completable {
        Log.i(TAG, "loadUserInfo()::")
        // This flag is cleared only on success. If the request fails, it stays true.
        me.isFetchingUserInfo = true
        return authApiService.getUserInfo()
                .flatMapCompletable { userInfoModel ->
                    prefs.userName = userInfoModel.userInfoObject?.person?.userProfile?.commonName
                    me.userInfoKotlin = UserInfo(
                            userInfoModel.userInfoObject?.person.asPersonDto(),
                            userInfoModel.userInfoObject?.presenceInfo.asPresenseInfoDto()
                    )
                    me.isFetchingUserInfo = false
                    Completable.complete()
                }
    }

    fun loadServerVersion(): Completable {
        Log.i(TAG, "loadServerVersion()::")
        return authApiService.getServerVersion()
                .flatMapCompletable {
                    versionPrefs.saveIxrivikVersion(it)
                    if (versionUtil.supportsServerAndApiVersion()) {
                        return@flatMapCompletable Completable.complete()
                    } else {
                        // Any version the server reports is stored first, so an unsupported
                        // version still stays in the preferences after this error.
                        return@flatMapCompletable Completable.error(RetrofitException(IllegalStateException("Unsupported")))
                    }
                }
    }

    fun logout(me: Me): Completable {
        Log.i(TAG, "logout()::")
        return authApiService.logout()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    // The do-not-disturb flag is set before clear(), the same order as here.
                    me.setDoNotDisturb(true)
                    me.clear()
                    with(prefs) {
                        clearAuthToken()
                        saveRenewalToken("")
                    }
                    clearSipPreferences()
                    // The call strategy in use at logout is copied so it can still be read after
                    // the session is gone.
                    capabilityPrefs.callStrategyLogOff = capabilityPrefs.callStrategy
                    FL.i(TAG, "logout()::CallStrategy LogOff will be: ${capabilityPrefs.callStrategyLogOff}")

                    ixrivikNotifications.removeAllNotifications()
                }
    }

    private fun clearSipPreferences() {
        Log.d(TAG, "clearSipPreferences()::")
        try {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.putString(context.resources.getString(R.string.keySIPUser), null)
            editor.putString(context.resources.getString(R.string.keySIPPassword), null)
            editor.putString(context.resources.getString(R.string.keySIPHost), null)
            // The port is reset to "0" rather than null, while the other SIP values are cleared to
            // null.
            editor.putString(context.resources.getString(R.string.keySIPPort), "0")
            editor.apply()
        } catch (e: Exception) {
            FL.e(TAG, "clearSipPreferences()::Failed: ${e.message}")
        }
    }

    /**
     * Resolved from the root scope every time it is read.
     */
    private val Koin.authApiService get() = scopeRegistry.rootScope.get<AuthApiService>()

    companion object {
        // The cast throws when the converted object is not a Person.
        private fun AddressableObject?.asPersonDto(): Person =
                AddressableApiUtils.convertToAddressable(this) as Person

        // Throws IllegalArgumentException when the user info has no presence info. That exception
        // escapes the flatMap and fails loadUserInfo.
        private fun PresenceInfo?.asPresenseInfoDto(): AddressablePresenceInfo = requireNotNull(
                this
        ).let {
            AddressablePresenceInfo(it.status, it.message, it.busy)
        }
    }
}
