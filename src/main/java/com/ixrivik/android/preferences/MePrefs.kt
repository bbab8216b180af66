/*
 * Keeps the signed-in person's oid and name, presence status and per-device call settings in the
 * default SharedPreferences. Only setPersistentUserInfo and clearPersistentUserInfo write the oid,
 * because its setter is private, and both always write the oid and the name together. When a key
 * is absent, the getters fall back to defaults: an unknown-name string resource, AVAILABLE status,
 * do-not-disturb off and both call confirmations on.
 */
package com.ixrivik.android.preferences

import android.content.Context
import androidx.core.content.edit
import com.ixrivik.android.R
import com.ixrivik.restclient.model.PresenceStatus
import com.ixrivik.restclient.model.UserInfo
import org.koin.core.component.KoinComponent

class MePrefs(context: Context) : BasePrefs(context), KoinComponent {

  var myPersonOid: String?
    get() = prefs.getString(PREFKEY_ME_PERSON_OID, null)
    private set(value) {
      prefs.edit { putString(PREFKEY_ME_PERSON_OID, value) }
    }

  fun setPersistentUserInfo(userInfo: UserInfo?) {
    val person = userInfo?.person
    // A null userInfo or person stores null for both values, which removes the keys just as
    // clearPersistentUserInfo does.
    myPersonOid = person?.oid
    myPersonName = person?.fullName
  }

  fun clearPersistentUserInfo() {
    myPersonOid = null
    // Once the key is removed, myPersonName reads back as the localized unknown string, not null.
    myPersonName = null
  }

  var myPersonName: String?
    get() = prefs.getString(PREFKEY_ME_PERSON_NAME, context.getString(R.string.unknown))
    set(value) {
      prefs.edit { putString(PREFKEY_ME_PERSON_NAME, value) }
    }

  var statusSettings: String
    get() = prefs.getString(PREFKEY_ME_STATUS_SETTINGS, PresenceStatus.AVAILABLE.name) ?: PresenceStatus.AVAILABLE.name
    set(value) {
      prefs.edit { putString(PREFKEY_ME_STATUS_SETTINGS, value) }
    }

  var isDoNotDisturbActivated: Boolean
    get() {
      return prefs.getBoolean(PREFKEY_ME_DO_NOT_DISTURB_ACTIVATED, false)
    }
    set(value) {
      prefs.edit { putBoolean(PREFKEY_ME_DO_NOT_DISTURB_ACTIVATED, value) }
    }

  var isCallConfirmationActivated: Boolean
    get() {
      return prefs.getBoolean(
        PREFKEY_ME_DEVICE_CALL_CONFIRMATION_ACTIVATED, true
      )
    }
    set(value) {
      prefs.edit { putBoolean(PREFKEY_ME_DEVICE_CALL_CONFIRMATION_ACTIVATED, value) }
    }

  var isCallConfirmationActivatedNonSip: Boolean
    get() {
      return prefs.getBoolean(
        PREFKEY_ME_DEVICE_CALL_CONFIRMATION_ACTIVATED_NON_SIP,
        true
      )
    }
    set(value) {
      prefs.edit { putBoolean(PREFKEY_ME_DEVICE_CALL_CONFIRMATION_ACTIVATED_NON_SIP, value) }
    }

  /**
   * These strings are the stored key names, and renaming one leaves values saved under the old
   * name unread.
   */
  private val PREFKEY_ME_PERSON_OID = "keyMePersonOid"

  private val PREFKEY_ME_PERSON_NAME = "keyMePersonName"

  @Suppress("UNUSED")
  private val PREFKEY_ME_PERSON_OBJECT = "keyMePersonObject"

  private val PREFKEY_ME_DO_NOT_DISTURB_ACTIVATED = "keyMeDoNotDisturbActivated"

  private val PREFKEY_ME_DEVICE_CALL_CONFIRMATION_ACTIVATED =
    "keyMeDeviceCallConfirmationActivated"

  private val PREFKEY_ME_DEVICE_CALL_CONFIRMATION_ACTIVATED_NON_SIP =
    "keyMeDeviceCallConfirmationActivatedNONSIP"

  private val PREFKEY_ME_STATUS_SETTINGS = "keyMeStatusSettings"
}
