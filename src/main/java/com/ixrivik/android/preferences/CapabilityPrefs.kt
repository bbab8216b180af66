/*
 * Stores server capability flags, an attachment size limit and the chosen call strategies in the
 * default SharedPreferences, and turns stored API and server versions into feature switches.
 * saveCapabilities copies a Capabilities object into the boolean flags, which defaultCallStrategy
 * and isCallStrategyEnabled then read to decide which call strategies are allowed. Reading
 * callStrategy or callStrategyLogOff checks the saved choice again against the current flags and
 * SIP support. A strategy that is no longer available falls back to the default or to null.
 * Setting callStrategy also publishes a CallStrategyEvent through the injected event publisher.
 */
package com.ixrivik.android.preferences

import android.content.Context
import androidx.core.content.edit
import com.bosphere.filelogger.FL
import com.ixrivik.android.util.publisher.AppEvent
import com.ixrivik.android.util.publisher.AppEventPublisher
import com.ixrivik.restclient.model.CallStrategy
import com.ixrivik.restclient.model.Capabilities
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CapabilityPrefs(context: Context) : BasePrefs(context), KoinComponent {

  private val appEventPublisher: AppEventPublisher by inject()

  val ixrivikPreferences: IxrivikPreferences by inject()

  val versionPrefs: VersionPrefs by inject()

  var isSMSEnabled: Boolean
    get() = isCapabilityEnabled(PREFKEY_SMS_ENABLED)
    set(value) = setCapabilityEnabled(PREFKEY_SMS_ENABLED, value)

  var isVideoEnabled: Boolean
    get() = isCapabilityEnabled(PREFKEY_VIDEO_ENABLED)
    set(value) = setCapabilityEnabled(PREFKEY_VIDEO_ENABLED, value)

  var isEmailEnabled: Boolean
    get() = isCapabilityEnabled(PREFKEY_EMAIL_ENABLED)
    set(value) = setCapabilityEnabled(PREFKEY_EMAIL_ENABLED, value)

  var isChatEnabled: Boolean
    get() = isCapabilityEnabled(PREFKEY_CHAT_ENABLED)
    set(value) = setCapabilityEnabled(PREFKEY_CHAT_ENABLED, value)

  var isCalendarEnabled: Boolean
    get() = isCapabilityEnabled(PREFKEY_CALENDAR_ENABLED)
    set(value) = setCapabilityEnabled(PREFKEY_CALENDAR_ENABLED, value)

  var isCallThroughEnabled: Boolean
    get() = isCapabilityEnabled(PREFKEY_DIALER_CALL_THROUGH_ENABLED)
    set(value) = setCapabilityEnabled(PREFKEY_DIALER_CALL_THROUGH_ENABLED, value)

  var isCallBackEnabled: Boolean
    get() = isCapabilityEnabled(PREFKEY_DIALER_CALL_BACK_ENABLED)
    set(value) = setCapabilityEnabled(PREFKEY_DIALER_CALL_BACK_ENABLED, value)

  /**
   * Returns 25 until a value is stored, and saveCapabilities writes it only when the capabilities
   * carry a size.
   */
  var maxAttachmentSize: Int
    get() = prefs.getInt(PREFKEY_MAX_ATTACHMENT_SIZE, 25)
    set(value) {
      prefs.edit {
        putInt(PREFKEY_MAX_ATTACHMENT_SIZE, value)
      }
    }

  /**
   * True only when the connect parameters' web host contains one of three fixed host substrings; a
   * null host gives false.
   */
  val emailEnabledForIxrivik: Boolean get() {
    val ixrivikConnectParameters = ixrivikPreferences.ixrivikConnectParameters
    val webHost = ixrivikConnectParameters.webHost
    return webHost?.contains("app4.pbx-vendor.example")
      ?: false || webHost?.contains("developer.pbx-vendor.example") ?: false || webHost?.contains("dev1.pbx-vendor.example") ?: false
  }

  /**
   * True for API version 1.9.1 or later: 1.9.0 gives false, while 1.9.1, 1.10.0 and any major
   * above 1 give true.
   */
  val useNewMeCallsApi: Boolean get() {
    return (versionPrefs.apiVersionMajor > 1 ||
        (versionPrefs.apiVersionMajor == 1 &&
            ((versionPrefs.apiVersionMinor == 9 && versionPrefs.apiVersionPatch >= 1) || versionPrefs.apiVersionMinor > 9)))
  }

  /**
   * True for API version 1.9 or later whatever the patch, so 1.9.0 already qualifies here but not
   * for useNewMeCallsApi.
   */
  val useSeenLogic: Boolean get() {
    return (versionPrefs.apiVersionMajor > 1
        || (versionPrefs.apiVersionMajor == 1 && versionPrefs.apiVersionMinor >= 9))
  }

  /**
   * True for server version 7.4.3 or later: 7.4.2 gives false, while 7.5.0 and 8.0.0 give true.
   */
  val useNewPush: Boolean get() {
    return (versionPrefs.serverVersionMajor > 7
        || (versionPrefs.serverVersionMajor == 7 &&
            ((versionPrefs.serverVersionMinor == 4 && versionPrefs.serverVersionPatch >= 3) || versionPrefs.serverVersionMinor > 4)))
  }

  /**
   * True from server version 7.4.0 on, so 7.4.0 to 7.4.2 qualify here but not for useNewPush.
   */
  val canRemoveWaitForCallSipPUT: Boolean get() {
    return (versionPrefs.serverVersionMajor > 7
        || (versionPrefs.serverVersionMajor == 7 && versionPrefs.serverVersionMinor >= 4))
  }

  /**
   * Goes through the capability flag helpers, so it reads false when never stored.
   */
  var prevDefaultDialerSettings: Boolean
    get() = isCapabilityEnabled(PREFKEY_PREV_DEFAULT_DIALER)
    set(value) = setCapabilityEnabled(PREFKEY_PREV_DEFAULT_DIALER, value)

  var callStrategy: CallStrategy
    get() {
      val defaultCallStrategy: CallStrategy = defaultCallStrategy
      val savedCallStrategyName: String? = prefs.getString(PREFKEY_DIALER_STRATEGY, null)
      // When nothing is stored, the default strategy's own name is parsed, so the result equals
      // the default.
      val savedCallStrategy: CallStrategy =
        CallStrategy.valueOf(savedCallStrategyName ?: defaultCallStrategy.name)
      // A saved strategy that is no longer allowed, such as THROUGH_IXRIVIK after call-through was
      // switched off, gives way to the default instead of the stored value.
      return if (isCallStrategyEnabled(savedCallStrategy)) savedCallStrategy else defaultCallStrategy
    }
    set(value) {
      prefs.edit {
        putString(PREFKEY_DIALER_STRATEGY, value.name)
      }
      // Listeners get the value as given, even when a later read of the getter would fall back to
      // the default.
      appEventPublisher.submitEvent(AppEvent.CallStrategyEvent(value))
    }

  var callStrategyLogOff: CallStrategy?
    get() {
      val savedCallStrategyName: String? = prefs.getString(PREFKEY_DIALER_STRATEGY_LOG_OFF, null)
      var savedCallStrategy: CallStrategy? = null
      // An unparseable stored name is logged and treated as no saved strategy, so the getter
      // returns null instead of throwing.
      try {
        if (savedCallStrategyName != null) {
          savedCallStrategy = CallStrategy.valueOf(savedCallStrategyName)
        }
      } catch (e: Exception) {
        FL.e(
          "CapabilityPrefs",
          "Error trying to fetch saved call strategy: ${e.localizedMessage}"
        )
      }
      return if (savedCallStrategy != null && isCallStrategyEnabled(savedCallStrategy)) savedCallStrategy else null
    }
    set(value) {
      prefs.edit {
        // A null value removes the key, so later reads return null.
        putString(PREFKEY_DIALER_STRATEGY_LOG_OFF, value?.name)
      }
    }

  var dndLogOff: Boolean
    get() {
      return prefs.getBoolean(PREFKEY_DND_STATUS_LOG_OFF, false)
    }
    set(value) {
      prefs.edit { putBoolean(PREFKEY_DND_STATUS_LOG_OFF, value) }
    }

  val defaultCallStrategy: CallStrategy
    get() {
      // The branches are checked top to bottom. With no mobile number and SIP supported, SIP wins
      // even over call-through. With a number, call-through on and SIP supported, THROUGH_IXRIVIK
      // wins. DIRECT applies when nothing else does.
      return when {
        (ixrivikPreferences.myMobileNumber.isEmpty() && versionPrefs.isSIPSupported) -> CallStrategy.SIP
        isCallThroughEnabled -> CallStrategy.THROUGH_IXRIVIK
        versionPrefs.isSIPSupported -> CallStrategy.SIP
        isCallBackEnabled -> CallStrategy.FORCED_ON_PBX
        else -> CallStrategy.DIRECT
      }
    }

  fun saveCapabilities(
    capabilities: Capabilities,
  ) {
    isSMSEnabled = capabilities.isSmsServiceAvailable
    isVideoEnabled = capabilities.isVideoServiceAvailable
    isEmailEnabled = capabilities.isEmailServiceAvailable
    isChatEnabled = capabilities.isChatServiceAvailable
    isCalendarEnabled = capabilities.isCalendarServiceAvailable
    isCallThroughEnabled = capabilities.isCallThroughEnabled
    isCallBackEnabled = capabilities.isPbxCallInitiationEnabled
    // A missing size keeps the limit already stored, or the default of 25, while the seven boolean
    // flags above are overwritten on each call.
    if (capabilities.maxAttachmentSize != null) {
      maxAttachmentSize = capabilities.maxAttachmentSize!!
    }
  }

  /**
   * A missing key gives defaultValue, which is false unless the caller passes one.
   */
  fun isCapabilityEnabled(prefKey: String, defaultValue: Boolean = false): Boolean {
    return prefs.getBoolean(prefKey, defaultValue)
  }

  /**
   * Each call opens its own edit, which is applied asynchronously, so saveCapabilities queues one
   * write per flag.
   */
  private fun setCapabilityEnabled(prefKey: String, value: Boolean) {
    prefs.edit {
      putBoolean(prefKey, value)
    }
  }

  private fun isCallStrategyEnabled(callStrategy: CallStrategy): Boolean {
    return when (callStrategy) {
      CallStrategy.THROUGH_IXRIVIK -> isCallThroughEnabled
      CallStrategy.FORCED_ON_PBX -> isCallBackEnabled
      // DIRECT needs no capability, so the DIRECT fallback in defaultCallStrategy is always
      // allowed.
      CallStrategy.DIRECT -> true
      CallStrategy.SIP -> versionPrefs.isSIPSupported
    }
  }

  /**
   * These are the stored key names, and renaming one leaves values saved under the old name
   * unread.
   */
  companion object {
    const val PREFKEY_SMS_ENABLED = "keySmsEnabled"
    const val PREFKEY_VIDEO_ENABLED = "keyVideoEnabled"
    const val PREFKEY_EMAIL_ENABLED = "keyEmailEnabled"
    const val PREFKEY_CHAT_ENABLED = "keyChatEnabled"
    const val PREFKEY_CALENDAR_ENABLED = "keyCalendarEnabled"
    const val PREFKEY_DIALER_CALL_THROUGH_ENABLED = "keyDialerCallThroughEnabled"
    const val PREFKEY_DIALER_CALL_BACK_ENABLED = "keyDialerCallBackEnabled"
    const val PREFKEY_MAX_ATTACHMENT_SIZE = "keyMaxAttachmentSize"
    const val PREFKEY_DIALER_STRATEGY = "keyDialerStrategy"
    const val PREFKEY_DIALER_STRATEGY_LOG_OFF = "keyDialerStrategyLogOff"
    const val PREFKEY_DND_STATUS_LOG_OFF = "keyDNDStatusLogOff"
    const val PREFKEY_PREV_DEFAULT_DIALER = "keyPrevDefaultDialer"
  }
}
