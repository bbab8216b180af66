/*
 * Holds constants and mutable switches for the whole process: broadcast action strings, activity
 * request codes, notification and job IDs, wake-lock tags, working-hours bounds, and runtime state
 * such as foreground, calling and login status. Because this is a singleton object, each var is
 * global state shared by every reader and writer. Only isLoginInProgress is an AtomicBoolean,
 * which gives atomic reads and updates; the plain vars carry no synchronisation.
 */
package com.ixrivik.android.util

import android.os.Build
import java.util.concurrent.atomic.AtomicBoolean

object Flags {

    var UNKNOWN = "Unknown"
    val RESTART = "restart"
    val ERROR_REPORT_EMAIL_ADDRESS_ANDROID_DEVS = "reports@mail.example"
    /**
     * 3600 seconds is one hour.
     */
    const val REGISTER_SERVER_SECONDS_TIMEOUT = 3600
    var REFRESH = false
    /**
     * Lets the provisioning screen ask for battery optimisation without waiting for init.
     */
    val FORCE_START_OVERVIEW = false

    val CLOSE_INCOMING_ACTIVITY = "incoming.close"
    val STOP_ANIMATIONS = "incoming.timer"
    val SET_MUTE = "incoming.set.mute"
    val UPDATE_CALLS = "incoming.update"
    val AVATAR = "update.avatar"
    val ADD_CALLS = "incoming.add"
    val ADD_CALLS_SIP = "incoming.add.sip"
    val SET_BLE = "set.ble"

    val ADD_CALLS_SIP_INCOMING = "incoming.add.sip.incoming"
    val REMOVE_CALLS = "incoming.remove"
    val REMOVE_CALLS_ANSWER_VIEW = "incoming.remove.answer"
    val STOP_CALLING_SIP = "incoming.stop.sip"
    val SIP_ERROR_SETTINGS = "sip_error_settings"
    val HANGUP_GSM_BROADCAST = "hangup_gsm_broadcast"
    val NO_INTERNET = "no_internet"
    val HAS_INTERNET = "has_internet"
    val RESET_AUDIO_STATE = "reset_audio_state"
    val HOLD_GSM = 0
    val HANGUP_GSM = 1
    const val HANGUP_NOT_NEEDED = -2
    val PICK_PRIVATE_CONTACT = 1
    val REQUEST_CODE_SET_DEFAULT_DIALER = 2
    val VOICE_RECOGNITION_REQUEST_CODE = 3
    val PICK_FILE = 4
    val ALARM_MESSAGE = "ALARM_MESSAGE"

    val SMS_CONSENT_REQUEST = 2
    val RESOLVE_HINT = 1
    val PERMISSIONS_RECEIVED = "PERMISSIONS_RECEIVED"
    val REQUEST_CODE_NOT_FOUND = -1

    val CHAT_NOTIFICATION = "ChatNotification"
    val ADDRESSABLE = "addressable"
    val CHAT_REFRESH = "com.ixrivik.android.CHAT_REFRESH"
    /**
     * Four units per hour gives steps of 15 minutes.
     */
    val NUMBER_OF_UNITS_IN_HOUR = 4

    /**
     * The window runs from 7:30 to 18:30, which is 11 hours, or 44 quarter-hour units.
     */
    val START_HOUR = 7
    val START_MINUTE = 30
    val END_HOUR = 18
    val END_MINUTE= 30

    /**
     * 160 characters is the length of a single SMS in the GSM 7-bit alphabet.
     */
    val MAX_SMS_COUNT = 160

    val ACTION_REFRESH = "refresh"
    val REENABLE_CALL_STRATEGY_SPINNER = "reenable_call_strategy_spinner"
    val CALL_UPDATED = "call_updated_settings"
    val RELOAD_STATUS = "RELOAD_STATUS"
    val RUNNING_CALLERS = "RUNNING_CALLERS"
    val CONFERENCE_PREFIX = "_conference_"

    var retryRegistrationOnFailure = false
    var showNotification = false
    const val ACTION_ANSWER_CALL = "incoming.answer"
    const val ACTION_TOGGLE_MUTE = "ongoing.toggle.mute"
    var nameForcedOnPBXOutgoing: String? = null
    var calling = false

    var isChromeBook = false
    
    /**
     * Legacy audio streaming mode is used below Android 8.0 and on Chromebooks.
     */
    var useLegacyAudio: Boolean = false
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || isChromeBook

    val incomingCallNotificationID  = 1001
    const val ID_JOB_KEEP_ALIVE = 123
    var fromBoot = false

    val isLoginInProgress = AtomicBoolean(false)
    var inForeground = false

    var isTablet = false
    var notToHold : String? = null
    const val wakeLockTag = "Ixrivik::WakelockTag"
    const val wakeLockChatTag = "Ixrivik::WakeLockChatTag"

    /**
     * Tells if a login attempt should be skipped on start command.
     */
    var skipLoginOnStartCommand: Boolean = false
}
