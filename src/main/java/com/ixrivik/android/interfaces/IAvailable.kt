/*
 * Implementers decide availability from the CapabilityPrefs passed to each call.
 */
package com.ixrivik.android.interfaces

import com.ixrivik.android.preferences.CapabilityPrefs

/**
 * Something that can be switched on or off by the capabilities the server grants.
 */
interface IAvailable {
    fun isAvailable(capabilityPrefs: CapabilityPrefs): Boolean
}
