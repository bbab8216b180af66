/*
 * Keeps the app's settings, login credentials and server connection details in one
 * SharedPreferences store and exposes each key as a typed property or as a getter and setter pair.
 * Reads turn stored strings into ints, millisecond longs into Calendar objects and names into enum
 * values, falling back to defaults from the companion object. Writes go through androidx edit
 * blocks, and a few of them do more: setting SIP registration publishes an app event, the mobile
 * number is checked before it is saved, and passwords pass through StringCrypter. The save methods
 * for connection parameters and user name compare the incoming values with the stored ones before
 * overwriting them. Token renewal and version logging are decided by comparing stored timestamps
 * with today's calendar.
 */
package com.ixrivik.android.preferences

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.provider.Settings
import androidx.core.content.edit
import com.ixrivik.android.enums.DarkModeType
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.MyBuildConfig
import com.ixrivik.android.util.conversion.StringCrypter
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.publisher.AppEvent
import com.ixrivik.android.util.publisher.AppEventPublisher
import com.ixrivik.android.util.publisher.SipLoginStatus
import com.ixrivik.restclient.IxrivikConnectParameters
import com.ixrivik.restclient.util.IxrivikCalendarUtil
import java.util.Calendar
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * A caller can pass its own SharedPreferences; when none is given, the app's default preferences
 * for this context are used. Koin supplies the event publisher.
 */
class IxrivikPreferences(
    private val context: Context,
    preferences: SharedPreferences? = null
) : KoinComponent {

    private val TAG = Log.getTag(IxrivikPreferences::class.java)

    /**
     * Used only to encrypt the password when saving it and to decrypt it when reading it back.
     */
    private val STRING_CRYPTER = StringCrypter()
    /**
     * Receives encryption and decryption failures, which are logged and reported instead of being
     * rethrown.
     */
    private val EXCEPTION_HANDLER = ExceptionHandler(TAG)

    /**
     * Injected lazily by Koin on first use. Only the isSipRegistered setter publishes through it.
     */
    private val appEventPublisher: AppEventPublisher by inject()

    private val sharedPreferences: SharedPreferences =
        preferences ?: PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * The setter writes the flag first and then publishes a SipLoginEvent (On for true, Off for
     * false). edit applies the change to the in-memory preferences at once, so subscribers that
     * read isSipRegistered while handling the event see the new value.
     */
    var isSipRegistered: Boolean
        get() = sharedPreferences.getBoolean(PREFKEY_SIP_REGISTERED, false)
        set(flag) {
            sharedPreferences.edit {
                putBoolean(PREFKEY_SIP_REGISTERED, flag)
            }
            appEventPublisher.submitEvent(
                AppEvent.SipLoginEvent(
                    if (flag) SipLoginStatus.On else SipLoginStatus.Off
                )
            )
        }

    var isGSMCall: Boolean
        get() = sharedPreferences.getBoolean(PREFKEY_GSM_CALL, true)
        set(flag) = sharedPreferences.edit { putBoolean(PREFKEY_GSM_CALL, flag) }

    /**
     * An unset token reads as an empty string, not null, so isAuthenticated and clearAuthToken
     * both work against that empty value.
     */
    var authToken: String?
        get() = sharedPreferences.getString(PREFKEY_AUTH_TOKEN, "")
        set(authToken) = sharedPreferences.edit { putString(PREFKEY_AUTH_TOKEN, authToken) }

    /**
     * Stored as epoch milliseconds. When nothing has been saved the getter reads 0, so the token
     * counts as long expired and shouldRenewAuthToken returns true.
     */
    var authTokenValidUntil: Calendar
        get() {
            val authTokenValidMillis: Long = sharedPreferences.getLong(PREFKEY_AUTH_TOKEN_VALID_UNTIL, 0)
            return IxrivikCalendarUtil.getCalendarWithTimeInMillis(
                authTokenValidMillis
            )
        }
        set(validUntil) {
            sharedPreferences.edit {
                putLong(PREFKEY_AUTH_TOKEN_VALID_UNTIL, validUntil.timeInMillis)
            }
        }

    /**
     * Stored as a string. A missing or empty value falls back to the default, so "" becomes
     * "60000" and then 60000. Any other non-numeric text makes toInt throw NumberFormatException.
     */
    var connectTimeout: Int
        get() = (sharedPreferences.getString(
            PREFKEY_CONNECT_TIMEOUT,
            DEFAULT_CONNECT_TIMEOUT.toString()
        ).orEmpty().ifEmpty { DEFAULT_CONNECT_TIMEOUT.toString() })
            .toInt()
        set(value) {
            sharedPreferences.edit {
                putString(PREFKEY_CONNECT_TIMEOUT, value.toString())
            }
        }

    /**
     * Uses the same string storage and fallback rules as connectTimeout, with a default of 120000.
     */
    var socketTimeout: Int
        get() = (sharedPreferences.getString(
            PREFKEY_SOCKET_TIMEOUT,
            DEFAULT_SOCKET_TIMEOUT.toString()
        ).orEmpty().ifEmpty { DEFAULT_SOCKET_TIMEOUT.toString() })
            .toInt()
        set(value) {
            sharedPreferences.edit {
                putString(PREFKEY_SOCKET_TIMEOUT, value.toString())
            }
        }

    val lastLoggedVersionNumberApp: String?
        get() = sharedPreferences.getString(PREFKEY_LAST_LOGGED_VERSION_NUMBER_APP, "")

    /**
     * Reads 0 millis when no version has been logged yet, so shouldLogVersionNumber treats the
     * last log as being on a different day.
     */
    val lastLoggedVersionNumberDate: Calendar
        get() {
            val lastLoggedVersionNumberDateMillis = sharedPreferences.getLong(PREFKEY_LAST_LOGGED_VERSION_NUMBER_DATE, 0)
            return IxrivikCalendarUtil.getCalendarWithTimeInMillis(
                lastLoggedVersionNumberDateMillis
            )
        }

    /**
     * True once any non-empty token is stored. Validity and expiry are not checked here.
     */
    val isAuthenticated: Boolean
        get() = sharedPreferences.getString(PREFKEY_AUTH_TOKEN, "") != ""

    /**
     * A stored ID wins. Otherwise the getter builds one from ANDROID_ID and returns it without
     * writing it back, so the next call rebuilds it the same way.
     */
    var uniqueDeviceId: String
        get() {
            val storedUniqueDeviceId = sharedPreferences.getString(PREFKEY_UNIQUE_DEVICE_ID, "")!!
            return if (!storedUniqueDeviceId.isEmpty())
                storedUniqueDeviceId
            else
                getNewUniqueDeviceId()
        }
        private set(uniqueDeviceId) = sharedPreferences.edit {
            putString(PREFKEY_UNIQUE_DEVICE_ID, uniqueDeviceId)
        }

    /**
     * The lint suppression covers reading ANDROID_ID, the hardware-tied identifier used in the
     * result.
     */
    @SuppressLint("HardwareIds")
    private fun getNewUniqueDeviceId(): String {
        // Example result: "com.ixrivik.android-<ANDROID_ID>", with "-chromeos" added on a
        // Chromebook.
        var newUniqueDeviceId = "com.ixrivik.android-" + Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        if (Flags.isChromeBook) {
            newUniqueDeviceId += "-chromeos"
        }
        return newUniqueDeviceId
    }

    var isFcmTokenRefreshed: Boolean
        get() = sharedPreferences.getBoolean(PREFKEY_FCM_TOKEN_REFRESHED, false)
        set(isTokenRefreshed) =
            sharedPreferences.edit { putBoolean(PREFKEY_FCM_TOKEN_REFRESHED, isTokenRefreshed) }

    /**
     * Defaults to null, not "", so callers can tell that no token has ever been stored.
     */
    var fcmToken: String?
        get() = sharedPreferences.getString(PREFKEY_FCM_TOKEN, null)
        set(token) = sharedPreferences.edit { putString(PREFKEY_FCM_TOKEN, token) }

    /**
     * Written only by setOriginalDefaultPhoneApp. Reads as "" until then.
     */
    val originalDefaultPhone: String
        get() = sharedPreferences.getString(PREFKEY_ORIGINAL_DEFAULT_PHONE_APP, "").orEmpty()

    var proximitySensorOn: Boolean
        get() = sharedPreferences.getBoolean(PREFKEY_PROXIMITY_SENSOR, true)
        set(value) = sharedPreferences.edit { putBoolean(PREFKEY_PROXIMITY_SENSOR, value) }

    var automaticDialing: Boolean
        get() = sharedPreferences.getBoolean(PREFKEY_AUTOMATIC_DIALING, true)
        set(value) = sharedPreferences.edit { putBoolean(PREFKEY_AUTOMATIC_DIALING, value) }

    var enableRPort: Boolean
        get() = sharedPreferences.getBoolean(PREFKEY_RPORT, true)
        set(value) = sharedPreferences.edit { putBoolean(PREFKEY_RPORT, value) }


    val communicationTextToSpeech: Boolean
        get() = sharedPreferences.getBoolean(PREFKEY_COMMUNICATION_TEXT_TO_SPEECH, false)

    fun setCommunicationTextToSpeech(value: Boolean) = sharedPreferences.edit { putBoolean(PREFKEY_COMMUNICATION_TEXT_TO_SPEECH, value) }


    /**
     * The getter returns "" when no number is stored, which equals NO_MOBILE_NUMBER_REGISTERED.
     * The setter accepts that empty value, which clears the registration, or any number
     * PhoneNumber.isValid accepts; anything else throws before the store is touched.
     */
    var myMobileNumber: String
        get() = sharedPreferences.getString(PREFKEY_MY_MOBILE_NUMBER, "").orEmpty()
        @Throws(InvalidPhoneNumberException::class)
        set(myMobileNumber) {
            if (isInvalidPhoneToSaveForRegistration(myMobileNumber))
                throw InvalidPhoneNumberException("Invalid mobile number '$myMobileNumber'")
            sharedPreferences.edit { putString(PREFKEY_MY_MOBILE_NUMBER, myMobileNumber) }
        }

    /**
     * Builds a fresh parameter object from the current store on every access. Host, port,
     * database, tenant, token and timeouts go through their own getters and defaults. Rest base
     * and API version are read straight from their keys with companion defaults.
     */
    val ixrivikConnectParameters: IxrivikConnectParameters
        get() {
            val connectWebHost = this.webHost
            val connectWebPort = this.webport
            val connectIxrivikHost = this.ixrivikHost
            val connectRestBase = sharedPreferences.getString(PREFKEY_IXRIVIK_REST_BASE, DEFAULT_REST_BASE)
            val connectApiVersion = sharedPreferences.getString(PREFKEY_IXRIVIK_API_VERSION, DEFAULT_API_VERSION)
            val connectDatabase = this.dataBase
            val tenant = this.tenant
            val authToken = this.authToken
            val connectTimeout = this.connectTimeout
            val socketTimeout = this.socketTimeout
            return IxrivikConnectParameters(
                connectWebHost,
                connectWebPort,
                connectIxrivikHost,
                connectDatabase,
                tenant,
                connectRestBase,
                connectApiVersion,
                authToken,
                connectTimeout,
                socketTimeout
            )
        }

    var userName: String?
        get() = sharedPreferences.getString(PREFKEY_IXRIVIK_USER_NAME, "")
        set(value) = sharedPreferences.edit { putString(PREFKEY_IXRIVIK_USER_NAME, value) }

    val renewalToken: String?
        get() = sharedPreferences.getString(PREFKEY_IXRIVIK_RENEWAL_TOKEN, "")

    /**
     * Decrypts the stored value on every read. Returns "" when nothing is stored or decryption
     * fails.
     */
    val password: String
        get() {
            val encryptedPassword = sharedPreferences.getString(PREFKEY_IXRIVIK_PASSWORD, "")!!
            return getDecryptedPassword(encryptedPassword)
        }


    val webHost: String?
        get() = sharedPreferences.getString(PREFKEY_WEB_HOST, DEFAULT_HOST)

    /**
     * The port is stored as a string. "" falls back to DEFAULT_PORT (0), "8443" gives 8443, and
     * non-numeric text throws NumberFormatException.
     */
    val webport: Int
        get() {
            val portString = sharedPreferences.getString(PREFKEY_WEB_PORT, DEFAULT_PORT.toString())!!
            return if (portString.isNotEmpty()) portString.toInt() else DEFAULT_PORT
        }

    private val ixrivikHost: String?
        get() = sharedPreferences.getString(PREFKEY_IXRIVIK_HOST, DEFAULT_IXRIVIK_HOST)

    private val dataBase: String?
        get() = sharedPreferences.getString(PREFKEY_IXRIVIK_DATABASE, DEFAULT_DATABASE)

    val tenant: String?
        get() = sharedPreferences.getString(PREFKEY_IXRIVIK_TENANT, DEFAULT_TENANT)

    var pbxCallerId: String?
        get() = sharedPreferences.getString(PREFKEY_PBX_CALLER_ID, null)
        set(value) = sharedPreferences.edit { putString(PREFKEY_PBX_CALLER_ID, value) }

    var SIPcallerId: String?
        get() = sharedPreferences.getString(PREFKEY_SIP_CALLER_ID, null)
        set(value) = sharedPreferences.edit { putString(PREFKEY_SIP_CALLER_ID, value) }

    var SIPuserName: String?
        get() = sharedPreferences.getString(PREFKEY_SIP_USERNAME, null)
        set(value) = sharedPreferences.edit { putString(PREFKEY_SIP_USERNAME, value) }

    var showVoiceCommands: Boolean
        get() = sharedPreferences.getBoolean(PREFKEY_VOICE_COMMANDS, true)
        set(value) = sharedPreferences.edit { putBoolean(PREFKEY_VOICE_COMMANDS, value) }


    /**
     * Stores the enum name. With no stored value, the getter reads "SYSTEM". A stored name that
     * matches no DarkModeType constant makes valueOf throw IllegalArgumentException. Passing null
     * puts a null string, which SharedPreferences treats as removing the key.
     */
    var darkMode: DarkModeType?
        get() = DarkModeType.valueOf(
            sharedPreferences.getString(PREFKEY_DARK_MODE, "SYSTEM")
                ?: "SYSTEM"
        )
        set(value) = sharedPreferences.edit { putString(PREFKEY_DARK_MODE, value?.name) }

    /**
     * Returns true until onFirstStartupFinished writes false.
     */
    fun showFirstStartupScreen(): Boolean =
        sharedPreferences.getBoolean(PREFKEY_SHOW_FIRST_STARTUP_SCREEN, true)

    fun onFirstStartupFinished() =
        sharedPreferences.edit { putBoolean(PREFKEY_SHOW_FIRST_STARTUP_SCREEN, false) }

    fun shouldRememberPassword(): Boolean =
        sharedPreferences.getBoolean(PREFKEY_REMEMBER_PASSWORD, true)

    /**
     * After this, isAuthenticated returns false. The expiry timestamp stays as it was.
     */
    fun clearAuthToken() {
        sharedPreferences.edit { putString(PREFKEY_AUTH_TOKEN, "") }
        Log.i(TAG, "=== IXRIVIK AUTHORISATION TOKEN CLEARED ===")
    }

    /**
     * Moves the stored expiry back three weeks and asks whether today is past that point. If the
     * token expires in 20 days, the threshold was 1 day ago, so the result is true. If it expires
     * in 30 days, the threshold is 9 days ahead, so the result is false. The add changes only the
     * Calendar returned by the getter; nothing is written.
     */
    fun shouldRenewAuthToken(): Boolean {
        val today = IxrivikCalendarUtil.getCalendarOfToday()
        val threeWeeksBeforeAuthTokenExpires = authTokenValidUntil
        threeWeeksBeforeAuthTokenExpires.add(Calendar.WEEK_OF_YEAR, -3)
        return today.after(threeWeeksBeforeAuthTokenExpires)
    }

    /**
     * Writes version and timestamp in one edit so they always change together.
     */
    fun updateLastLoggedVersionNumber(appVersion: String) = sharedPreferences.edit {
        putString(PREFKEY_LAST_LOGGED_VERSION_NUMBER_APP, appVersion)
        putLong(PREFKEY_LAST_LOGGED_VERSION_NUMBER_DATE, System.currentTimeMillis())
    }

    /**
     * Logs when the last log was on another day or the version differs. For example, the same
     * version logged earlier today gives false, while a new version on the same day gives true.
     */
    fun shouldLogVersionNumber(currentAppVersion: String): Boolean {
        val today = IxrivikCalendarUtil.getCalendarOfToday()
        val lastLoggedDate = lastLoggedVersionNumberDate
        val isSameDay = IxrivikCalendarUtil.isSameDay(today, lastLoggedDate)
        val versionChanged = currentAppVersion != lastLoggedVersionNumberApp
        return !isSameDay || versionChanged
    }

    fun clearPassword() =
        sharedPreferences.edit { putString(PREFKEY_IXRIVIK_PASSWORD, "") }

    fun shouldRequestDefaultPhoneApp(): Boolean =
        sharedPreferences.getBoolean(PREFKEY_SHOULD_REQUEST_DEFAULT_PHONE_APP, true)

    fun setShouldRequestDefaultPhoneApp(shouldRequestDefaultPhoneApp: Boolean) = sharedPreferences.edit {
        putBoolean(PREFKEY_SHOULD_REQUEST_DEFAULT_PHONE_APP, shouldRequestDefaultPhoneApp)
    }

    /**
     * Ignores this app's own package, so the app never records itself as the original default
     * dialer.
     */
    fun setOriginalDefaultPhoneApp(activity: Activity, packageName: String) {
        if (packageName == activity.packageName) return
        sharedPreferences.edit { putString(PREFKEY_ORIGINAL_DEFAULT_PHONE_APP, packageName) }
    }

    /**
     * Any stored non-empty number counts as registered, since the setter rejects invalid non-empty
     * values.
     */
    fun hasRegisteredPhoneNumber(): Boolean = (myMobileNumber != NO_MOBILE_NUMBER_REGISTERED)

    private fun isInvalidPhoneToSaveForRegistration(myMobileNumber: String): Boolean =
        (myMobileNumber != NO_MOBILE_NUMBER_REGISTERED) && !PhoneNumber.isValid(myMobileNumber)

    /**
     * An empty stored value skips the crypter. A StringCrypterException is logged and reported,
     * and the result is "", the same as having no saved password.
     */
    private fun getDecryptedPassword(encryptedPassword: String): String =
        if (encryptedPassword.isNotEmpty())
            try {
                STRING_CRYPTER.decrypt(encryptedPassword)
            } catch (e: StringCrypter.StringCrypterException) {
                EXCEPTION_HANDLER.logAndReport(e)
                ""
            }
        else
            ""


    /**
     * Store preferences for connecting to a Ixrivik instance.
     *
     * @param ixrivikConnectParameters Data for connecting to a Ixrivik instance
     */
    fun saveConnectParameters(ixrivikConnectParameters: IxrivikConnectParameters) {
        // The comparison runs before the edit so that isDifferentDataSource sees the previously
        // stored values. Running it after the writes would always find no difference.
        onConnectParametersChanged(ixrivikConnectParameters)
        sharedPreferences.edit {
            putString(PREFKEY_WEB_HOST, ixrivikConnectParameters.webHost)
            putString(PREFKEY_WEB_PORT, ixrivikConnectParameters.webPort.toString())
            putString(PREFKEY_IXRIVIK_HOST, ixrivikConnectParameters.ixrivikHost)
            putString(PREFKEY_IXRIVIK_DATABASE, ixrivikConnectParameters.database)
            putString(PREFKEY_IXRIVIK_TENANT, ixrivikConnectParameters.tenant)
            putString(PREFKEY_IXRIVIK_REST_BASE, ixrivikConnectParameters.restBase)
            putString(PREFKEY_AUTH_TOKEN, ixrivikConnectParameters.authToken)
            putString(PREFKEY_CONNECT_TIMEOUT, ixrivikConnectParameters.connectTimeout.toString())
            putString(PREFKEY_SOCKET_TIMEOUT, ixrivikConnectParameters.socketTimeout.toString())
        }
    }


    /**
     * Store preferences for connecting to a Ixrivik instance.
     *
     * @param userName The Ixrivik username
     */
    fun saveUserName(userName: String) {
        // Compares against the old user name before it is overwritten, for the same reason as in
        // saveConnectParameters.
        onUserNameChanged(userName)
        sharedPreferences.edit {
            putString(PREFKEY_IXRIVIK_USER_NAME, userName)
        }
    }

    /**
     * Store auth token for Ixrivik.
     *
     * @param authToken Ixrivik auth token
     */
    fun saveAuthToken(authToken: String?) {
        sharedPreferences.edit {
            putString(PREFKEY_AUTH_TOKEN, authToken)
        }
    }

    /**
     * Store renewal token for Ixrivik.
     *
     * @param renewalToken Ixrivik renewal token
     */
    fun saveRenewalToken(renewalToken: String) {
        sharedPreferences.edit {
            putString(PREFKEY_IXRIVIK_RENEWAL_TOKEN, renewalToken)
        }
    }

    /**
     * Store preferences for connecting to a Ixrivik instance.
     *
     * @param password The Ixrivik password
     */
    fun savePassword(password: String, rememberPassword: Boolean) {
        // When rememberPassword is true the encrypted password is stored; otherwise the stored
        // password is cleared. Either way, the remember flag read by shouldRememberPassword is
        // updated in the same edit.
        sharedPreferences.edit {
            if (rememberPassword) {
                putString(PREFKEY_IXRIVIK_PASSWORD, getEncryptedPassword(password))
            } else {
                clearPassword()
            }
            putBoolean(PREFKEY_REMEMBER_PASSWORD, rememberPassword)
        }
    }

    /**
     * An empty password is stored as "" without calling the crypter. An encryption failure is
     * logged and also yields "", so the password is stored as empty.
     */
    private fun getEncryptedPassword(password: String): String =
        if (password.isNotEmpty()) {
            try {
                STRING_CRYPTER.encrypt(password)
            } catch (e: StringCrypter.StringCrypterException) {
                EXCEPTION_HANDLER.logAndReport(e)
                ""
            }
        } else {
            ""
        }

    /**
     * Runs clearUserOrServerSpecificStorage only when the incoming parameters point at a different
     * data source.
     */
    private fun onConnectParametersChanged(ixrivikConnectParameters: IxrivikConnectParameters) {
        if (isDifferentDataSource(ixrivikConnectParameters)) {
            clearUserOrServerSpecificStorage()
        }
    }

    private fun onUserNameChanged(userName: String) {
        if (isDifferentUser(userName)) {
            clearUserOrServerSpecificStorage()
        }
    }

    /**
     * Only web host, Ixrivik host, tenant and database count. A change in port, rest base, token
     * or timeouts alone returns false. For example, the same hosts and database with tenant
     * "master" changed to "sales" return true.
     */
    fun isDifferentDataSource(xcp: IxrivikConnectParameters): Boolean =
        this.webHost != xcp.webHost
                || this.ixrivikHost != xcp.ixrivikHost
                || this.tenant != xcp.tenant
                || this.dataBase != xcp.database

    /**
     * Compares against the stored name, which reads "" when unset, so the first save of any
     * non-empty name counts as a different user.
     */
    private fun isDifferentUser(userName: String): Boolean =
        this.userName != userName

    /**
     * Defaults to true until setShouldAskBatteryOptimisations stores otherwise.
     */
    fun shouldAskBatteryOptimisations(): Boolean =
        sharedPreferences.getBoolean(PREFKEY_ASKED_BATTERY, true)

    fun setShouldAskBatteryOptimisations(shouldAskBatteryOptimisations: Boolean) =
        sharedPreferences.edit { putBoolean(PREFKEY_ASKED_BATTERY, shouldAskBatteryOptimisations) }

    private fun clearUserOrServerSpecificStorage() {}

    /**
     * Preference keys and defaults. The public keys and defaults can be referenced from outside
     * this class. Changing a key string means values stored under the old key are no longer found.
     */
    companion object {
        const val PREFKEY_IXRIVIK_HOST = "keyIxrivikHost"
        const val PREFKEY_PROXIMITY_SENSOR = "keyProxSensor"
        const val PREFKEY_RPORT = "keyRPORT"
        private const val PREFKEY_ORIGINAL_DEFAULT_PHONE_APP = "keyOriginalDefaultPhoneApp"
        private const val PREFKEY_UNIQUE_DEVICE_ID = "UniqueDeviceId"

        const val PREFKEY_MY_MOBILE_NUMBER = "keyMyMobileNumber"
        const val PREFKEY_COMMUNICATION_TEXT_TO_SPEECH = "keyCommunicationTextToSpeech"
        const val NO_MOBILE_NUMBER_REGISTERED = ""

        private const val PREFKEY_LAST_LOGGED_VERSION_NUMBER_APP = "keyLastLoggedVersionNumberApp"
        private const val PREFKEY_LAST_LOGGED_VERSION_NUMBER_DATE = "keyLastLoggedVersionNumberDate"

        const val PREFKEY_WEB_HOST = "keyWebHost"
        const val PREFKEY_WEB_PORT = "keyWebPort"
        private const val PREFKEY_IXRIVIK_REST_BASE = "keyIxrivikRestBase"
        private const val PREFKEY_IXRIVIK_API_VERSION = "keyIxrivikApiVersion"

        const val PREFKEY_IXRIVIK_DATABASE = "keyIxrivikDatabase"
        const val PREFKEY_IXRIVIK_TENANT = "keyIxrivikTenant"
        private const val PREFKEY_PBX_CALLER_ID = "keyPbxCallerID"
        private const val PREFKEY_SIP_CALLER_ID = "keySIPCallerID"
        private const val PREFKEY_SIP_USERNAME = "keySIPUserName"
        private const val PREFKEY_VOICE_COMMANDS = "keyVoiceCommands"

        private const val PREFKEY_SIP_REGISTERED = "keySipRegistered"
        const val PREFKEY_AUTOMATIC_DIALING = "keyAutomaticDialing"
        private const val PREFKEY_AUTH_TOKEN = "keyAuthToken"
        /**
         * Both timeout keys hold milliseconds as strings, matching the parsing in connectTimeout
         * and socketTimeout.
         */
        const val PREFKEY_CONNECT_TIMEOUT = "keyConnectTimeoutInMillisV2"
        const val PREFKEY_SOCKET_TIMEOUT = "keySocketTimeoutInMillisV2"
        private const val PREFKEY_FCM_TOKEN = "keyFcmToken"
        private const val PREFKEY_FCM_TOKEN_REFRESHED = "keyFcmTokenRefreshed"
        private const val PREFKEY_AUTH_TOKEN_VALID_UNTIL = "keyAuthTokenValidUntil"
        private const val PREFKEY_REMEMBER_PASSWORD = "keyRememberPassword"

        const val PREFKEY_IXRIVIK_USER_NAME = "keyIxrivikUserName"
        const val PREFKEY_IXRIVIK_RENEWAL_TOKEN = "keyIxrivikRenewalToken"
        private const val PREFKEY_IXRIVIK_PASSWORD = "keyIxrivikPassword"

        private const val PREFKEY_GSM_CALL = "keyGSMCall"
        private const val PREFKEY_DARK_MODE = "keyDarkMode"

        private const val PREFKEY_SHOW_FIRST_STARTUP_SCREEN = "keyShowFirstStartupScreen"
        private const val PREFKEY_ASKED_BATTERY = "keyAskedBatteryOptimisation"

        private const val PREFKEY_SHOULD_REQUEST_DEFAULT_PHONE_APP = "keyShouldRequestDefaultPhoneApp"

        const val DEFAULT_REST_BASE = "api"
        const val DEFAULT_API_VERSION = "v1"
        const val DEFAULT_CONNECT_TIMEOUT = 60000 //this is milliseconds
        const val DEFAULT_SOCKET_TIMEOUT = 120000 //this is milliseconds

        /**
         * Computed at class load from the build configuration, which is why it is a val and not a
         * const.
         */
        private val DEFAULT_HOST =
            if (MyBuildConfig.isDevelop()) "developer.example" else ""
        const val DEFAULT_PORT = 0
        const val DEFAULT_IXRIVIK_HOST = ""
        const val DEFAULT_DATABASE = ""
        const val DEFAULT_TENANT = "master"
    }

    /**
     * Thrown only by the myMobileNumber setter. As an inner class, each instance is bound to an
     * IxrivikPreferences object.
     */
    inner class InvalidPhoneNumberException(msg: String) : Exception(msg)
}
