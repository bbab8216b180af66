/*
 * Temporarily sets an audio stream to a percentage of its maximum and can restore the level that
 * was set before. setVolumePercent records the current level in userVolume and then applies the
 * scaled level. resetVolume reapplies that record once and clears it, so a later reset does
 * nothing.
 */
package com.ixrivik.android.util.media

import android.content.Context
import android.media.AudioManager
import com.ixrivik.android.util.logging.Log

class VolumeController(private val audioManager: AudioManager) {

    constructor(context: Context) : this(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

    private val TAG = Log.getTag(this)

    private var userVolume: Volume? = null

    class Volume {

        constructor(audioManager: AudioManager, streamType: Int) {
            this.audioManager = audioManager
            this.streamType = streamType
            this.volumeLevel = getCurrentVolume(audioManager, streamType)

        }

        constructor(audioManager: AudioManager, streamType: Int, volumeLevel: Int) {
            this.audioManager = audioManager
            this.streamType = streamType
            this.volumeLevel = volumeLevel

        }

        val maxVolumeLevel get() = audioManager.getStreamMaxVolume(streamType)

        var volumeLevel: Int

        val streamType: Int

        val audioManager: AudioManager

        fun setVolumePercent(percentOfMaxVolume: Int) {
            // Integer arithmetic truncates: 50 percent of a maximum of 15 gives 750 / 100 = 7.
            volumeLevel = percentOfMaxVolume * maxVolumeLevel / 100
        }

        companion object {
            private fun getCurrentVolume(audioManager: AudioManager, streamType: Int): Int {
                return audioManager.getStreamVolume(streamType)
            }
        }
    }

    fun setVolume(volume: Volume?) {
        volume?.let {
            val streamType = volume.streamType
            val vol: Int = volume.volumeLevel
            Log.v(TAG,"set volume on " + vol + "/" + volume.maxVolumeLevel)
            // FLAG_PLAY_SOUND asks the system to play a feedback sound with the change; a null
            // volume leaves the stream unchanged.
            audioManager.setStreamVolume(streamType, vol, AudioManager.FLAG_PLAY_SOUND)
        }
    }

    fun setVolumePercent(streamType: Int, percentOfMaxVolume: Int) {
        // Each call replaces the saved level, so a second call before resetVolume saves the level
        // that the first call set.
        userVolume = Volume(audioManager, streamType)
        Log.v(TAG,"userVolume: " + userVolume!!.volumeLevel)
        val volume = Volume(audioManager, streamType)
        volume.setVolumePercent(percentOfMaxVolume)
        setVolume(volume)
    }

    fun resetVolume() {
        userVolume?.let {
            setVolume(userVolume)
            userVolume = null
        }
    }
}
