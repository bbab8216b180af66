/*
 * The new route is given as a LegacyCallAudioHandler.AUDIO value.
 */
package com.ixrivik.android.interfaces

import com.ixrivik.android.dialer.LegacyCallAudioHandler

/**
 * Told which audio route a call was switched to.
 */
interface LegacyAudioCallback {
    fun changedTo(value: LegacyCallAudioHandler.AUDIO)
}
