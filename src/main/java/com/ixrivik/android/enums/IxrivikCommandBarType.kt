/*
 * Lists the command bar tabs, each optionally gated by a Feature. INBOX and SETTINGS have no
 * feature and are always available.
 */
package com.ixrivik.android.enums

import com.ixrivik.android.interfaces.IAvailable
import com.ixrivik.android.preferences.CapabilityPrefs

enum class IxrivikCommandBarType(private val feature: Feature? = null) : IAvailable {

    INBOX,
    FAVORITES(Feature.FAVORITES),
    TODO(Feature.TODO),
    WALLBOARD(Feature.WALLBOARDS),
    SETTINGS;

    override fun isAvailable(capabilityPrefs: CapabilityPrefs): Boolean {
        return feature?.isAvailable(capabilityPrefs) ?: true
    }

}
