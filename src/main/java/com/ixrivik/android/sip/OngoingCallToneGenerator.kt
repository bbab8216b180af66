/*
 * Fixes the tone settings that MyToneGenerator reads through these overrides; playCallEndedTone
 * only calls the inherited start().
 */
package com.ixrivik.android.sip

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Three short beeps in the call stream when a call has ended.
 */
class OngoingCallToneGenerator : MyToneGenerator() {
    override fun getToneCode(): Int = ToneGenerator.TONE_PROP_BEEP
    override fun getVolumeInPercents(): Int = 80
    override fun getIntervalInMillis(): Int = 400
    /**
     * One loop for each of the three beeps.
     */
    override fun getLoopCount(): Int = 3
    override fun getToneDurationInMillis(): Int = 100
    override fun getAudioStream(): Int = AudioManager.STREAM_VOICE_CALL

    fun playCallEndedTone() {
        start()
    }
}
