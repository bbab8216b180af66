/*
 * Stateless helpers for the Telecom call code: building a SIP address, checking the API level and
 * manufacturer, and turning an audio route bit mask into a list.
 */
package com.ixrivik.android.voip

import android.net.Uri
import android.os.Build
import android.telecom.CallAudioState
import android.telecom.PhoneAccount

object ConnectionUtils {

    /**
     * The handle as a "sip:" address, as the per-call phone accounts support only that scheme.
     */
    fun getSipAddress(handle: String?): Uri? {
        // A null or empty handle gives null instead of a SIP URI with no number.
        return if (handle.isNullOrEmpty()) null else Uri.fromParts(PhoneAccount.SCHEME_SIP, handle, null)
    }

    /**
     * Self-managed connections and phone accounts need API 26.
     */
    fun supportsNewTelecomApi(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    val isSamsungDevice: Boolean
        get() = Build.MANUFACTURER.equals("samsung", ignoreCase = true)

    /**
     * The routes set in the mask, in the order earpiece, bluetooth, wired headset, speaker.
     */
    fun getSupportedAudioRoutesList(routeMask: Int): Collection<Int> {
        // Example: a mask with the speaker and earpiece bits gives [earpiece, speaker]; a mask of
        // 0 gives an empty list.
        return listOf(
            CallAudioState.ROUTE_EARPIECE,
            CallAudioState.ROUTE_BLUETOOTH,
            CallAudioState.ROUTE_WIRED_HEADSET,
            CallAudioState.ROUTE_SPEAKER
        ).filter { routeMask and it != 0 }
    }
}
