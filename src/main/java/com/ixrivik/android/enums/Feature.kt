package com.ixrivik.android.enums

import com.ixrivik.android.interfaces.IAvailable
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.util.MyBuildConfig

/**
 * It is an enum class that contains all features of the application as enum values. It has a [capabilityPrefKey]
 * string attribute in case if a feature can be enabled or disabled by using the Ixrivik Server. Also, a feature can be
 * disabled by default due to some reason, like an ongoing development.
 * The isAvailable function combines these two basic logics to determine if a feature should be made available or not.
 * For details, see: [com.ixrivik.android.preferences.CapabilityPrefs].
 */
enum class Feature(val isTurnedOn: Boolean, private val capabilityPrefKey: String = "") : IAvailable {

    CALL(true),
    SIP(true),
    CHAT(true, "keyChatEnabled"),
    SMS(true, "keySmsEnabled"),
    EMAIL(true, "keyEmailEnabled"),
    CALENDAR(true, "keyCalendarEnabled"),
    /**
     * Turned on only in develop builds, so the server capability alone cannot enable it elsewhere.
     */
    VIDEO_CALL(MyBuildConfig.isDevelop(), "keyVideoEnabled"),
    ADD_NEW_ADDRESSABLE(true),
    FAVORITES(true),
    WALLBOARDS(true),
    TODO(true),
    RENEW_TOKEN(true);

    /**
     * Both conditions must hold; isTurnedOn false overrides any server setting.
     */
    override fun isAvailable(capabilityPrefs: CapabilityPrefs): Boolean {
        return isTurnedOn && isCapabilityEnabled(capabilityPrefs)
    }

    private fun isCapabilityEnabled(capabilityPrefs: CapabilityPrefs): Boolean {
        // An empty key means the server cannot switch the feature off.
        return capabilityPrefKey.isEmpty() || capabilityPrefs.isCapabilityEnabled(capabilityPrefKey)
    }

}
