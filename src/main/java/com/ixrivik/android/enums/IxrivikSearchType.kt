/*
 * Decides whether each search type can be offered, using the stored capability prefs and the
 * feature the type is tied to, if any.
 */
package com.ixrivik.android.enums

import com.ixrivik.android.interfaces.IAvailable
import com.ixrivik.android.preferences.CapabilityPrefs

enum class IxrivikSearchType(private val feature: Feature? = null) : IAvailable {
    PHONE(Feature.CALL),
    CHAT(Feature.CHAT),
    SMS(Feature.SMS),
    EMAIL(Feature.EMAIL),
    CALENDAR(Feature.CALENDAR),
    /**
     * ADDRESS_BOOK has no feature, so isAvailable always returns true for it.
     */
    ADDRESS_BOOK,
    WEB_RTC(Feature.VIDEO_CALL);

    override fun isAvailable(capabilityPrefs: CapabilityPrefs): Boolean =
        feature == null || feature.isAvailable(capabilityPrefs)
}
