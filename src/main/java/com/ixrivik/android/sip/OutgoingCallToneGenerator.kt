/*
 * Gives MyToneGenerator the settings of a ringback through overrides; it has no methods of its
 * own, so start() and stop() are inherited.
 */
package com.ixrivik.android.sip

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Ringback heard by the caller while an outgoing call is dialing; loops until stop().
 */
class OutgoingCallToneGenerator : MyToneGenerator() {
    override fun getToneCode(): Int = ToneGenerator.TONE_SUP_RINGTONE
    override fun getVolumeInPercents(): Int = 80
    override fun getIntervalInMillis(): Int = 6000
    /**
     * A loop count of 0 is what keeps the ringback going until stop().
     */
    override fun getLoopCount(): Int = 0
    override fun getToneDurationInMillis(): Int = 2000
    override fun getAudioStream(): Int = AudioManager.STREAM_VOICE_CALL
}
