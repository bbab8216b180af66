/*
 * Plays a tone over and over on a background Timer, using the tone code, volume, interval, loop
 * count and audio stream that a subclass supplies. start() creates a ToneGenerator and schedules a
 * task that plays one tone per interval. Each tick counts down the loops and calls stop() when
 * they reach zero. stop() hands teardown to the main thread after a delay, and teardown releases
 * the generator and cancels the timer. The isPlaying, isAborted and isStopPending flags are shared
 * between the timer thread and the main thread.
 */
package com.ixrivik.android.sip

import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

import com.bosphere.filelogger.FL

import java.util.Timer
import java.util.TimerTask

abstract class MyToneGenerator {
    private val TAG = "MyToneGenerator"
    private var isPlaying = false
    private var isAborted = false
    private var loopCount = 0
    private var timer: Timer? = null
    private var toneGenerator: ToneGenerator? = null
    private val handler = Handler(Looper.getMainLooper())
    private var isStopPending = false

    init {
        loopCount = getLoopCount()
    }

    protected abstract fun getToneCode(): Int
    protected abstract fun getVolumeInPercents(): Int
    protected abstract fun getIntervalInMillis(): Int
    protected abstract fun getLoopCount(): Int
    protected abstract fun getToneDurationInMillis(): Int
    protected abstract fun getAudioStream(): Int

    fun isPlaying(): Boolean {
        return isPlaying
    }

    fun start() {
        // A stop still waiting for its delayed teardown is cancelled and the teardown runs now, so
        // the check below sees isPlaying false and a fresh generator and timer are built.
        if (isStopPending) {
            handler.removeCallbacksAndMessages(null)
            teardown()
        }

        // A call to start() while a tone is already playing does nothing, so it never creates a
        // second timer.
        if (isPlaying) {
            return
        }

        isPlaying = true
        isAborted = false
        loopCount = getLoopCount()

        toneGenerator = ToneGenerator(getAudioStream(), getVolumeInPercents())

        timer = Timer()
        // The first run is immediate (delay 0), then it repeats every getIntervalInMillis() ms on
        // the Timer's own thread.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                if (!isAborted) {
                    playTone(getToneCode())

                    // Stop if all loops are over
                    if (loopCount > 0) {
                        // A loop count of zero or less never reaches zero here, so the tone
                        // repeats until stop() is called. With 3, ticks leave 2, 1, then 0 and
                        // call stop() after the third tone.
                        --loopCount
                        if (loopCount == 0) {
                            stop()
                        }
                    }
                }
            }
        }, 0, getIntervalInMillis().toLong())
    }

    fun stop() {
        // Teardown runs on the main thread after 100 ms, or at once if start() is called first.
        // Until then isPlaying stays true and timer ticks may still play tones.
        isStopPending = true
        handler.postDelayed({ teardown() }, 100)
    }

    private fun teardown() {
        isStopPending = false
        if (toneGenerator != null) {
            toneGenerator!!.stopTone()
            toneGenerator!!.release()
        }

        toneGenerator = null
        // Once this is set, timer ticks that start after teardown skip playTone.
        isAborted = true
        isPlaying = false
        timer?.cancel()
    }

    private fun playTone(toneCode: Int) {
        FL.d(TAG, "playTone()::" + toneCode)
        try {
            // A released or missing generator is rebuilt with the current stream and volume before
            // the tone is started. Exceptions are logged, not thrown to the timer.
            if (toneGenerator == null) {
                FL.d(TAG, "playTone()::Tone generator is NULL")
                toneGenerator = ToneGenerator(getAudioStream(), getVolumeInPercents())
            }

            toneGenerator?.startTone(toneCode)
        } catch (e: Exception) {
            FL.e(TAG, "playTone()::Failed: " + e.message)
        }
    }
}
