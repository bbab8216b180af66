/*
 * Drives the device vibrator with single pulses and with patterns built from the VibrationDuration
 * enum. The plain vibrate calls return early while the injected Me reports do-not-disturb, and the
 * force variants skip that check. A pattern is validated and turned into a millisecond array whose
 * first slot is a zero delay. setRepeat decides whether pattern vibrations play once or loop from
 * the start until stopVibration cancels them.
 */
package com.ixrivik.android.util.media

import android.content.Context
import android.os.Vibrator
import com.bosphere.filelogger.FL
import com.ixrivik.android.util.data.Me
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class VibrationController(private val vibrator: Vibrator?) : KoinComponent {

    constructor(context: Context) : this(context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)

    val me: Me by inject()

    val NO_REPEATING_VIBRATION = -1
    var REPEAT_VIBRATION = 0
        private set

    /**
     * Passed as the repeat index to Vibrator.vibrate: -1 plays the pattern once and 0 loops it
     * from the start. Only pattern vibrations use it; a single pulse ignores it.
     */
    private var repeatIndex = NO_REPEATING_VIBRATION

    fun setRepeat(repeat: Boolean) {
        repeatIndex = if (repeat) {
            REPEAT_VIBRATION
        } else {
            NO_REPEATING_VIBRATION
        }
    }

    fun vibrate(vibrationDuration: VibrationDuration) {
        if (me.isDoNotDisturbActivated) {
            return
        }
        forceVibrate(vibrationDuration)
    }

    fun forceVibrate(vibrationDuration: VibrationDuration) {
        FL.i("VibrationController","VIBRATOR START CALLED forceVibrate")
        // The duration is in milliseconds, so LONG gives a 500 ms pulse; the vibrator must be
        // non-null here.
        vibrator!!.vibrate(vibrationDuration.duration.toLong())
    }

    fun vibrateWithPattern(vararg vibrationPattern: VibrationDuration) {
        if (me.isDoNotDisturbActivated) {
            return
        }
        forceVibrateWithPattern(*vibrationPattern)
    }

    fun forceVibrateWithPattern(vararg vibrationPattern: VibrationDuration) {
        FL.i("VibrationController","VIBRATOR START CALLED forceVibrateWithPattern")
        // Throws IllegalArgumentException before any vibration starts if the pattern does not
        // alternate pulse and pause.
        val pattern: LongArray = getPattern(*vibrationPattern)
        vibrator!!.vibrate(pattern, repeatIndex)
    }

    fun stopVibration() {
        if (vibrator != null) {
            vibrator.cancel()
        }
    }

    enum class VibrationDuration(val duration: Int) {
        SHORT(100),
        MEDIUM(250),
        LONG(500),
        SHORT_PAUSE(100),
        MEDIUM_PAUSE(250),
        LONG_PAUSE(500);

        companion object {
            fun validateCorrectPattern(vibrationPatternDurations: Array<out VibrationDuration>) {
                if (!isCorrectPattern(vibrationPatternDurations)) {
                    throw IllegalArgumentException("VibrationDuration should alternate between VibrationDuration without & with pause, " +
                            "starting with VibrationDuration without pause")
                }
            }

            /**
             * Position x is one-based, so odd positions (array indices 0, 2, …) must be pulses and
             * even positions must be pauses, and an empty array passes. For example, SHORT,
             * MEDIUM_PAUSE, LONG is accepted, while SHORT, LONG fails at x = 2.
             */
            private fun isCorrectPattern(vibrationPatternDurations: Array<out VibrationDuration>): Boolean {
                val lastIndex = vibrationPatternDurations.size
                for (x in 1..lastIndex) {
                    val vibrationDuration = vibrationPatternDurations[x - 1]
                    val isExpected = if (x % 2 == 0) {
                        vibrationDuration == SHORT_PAUSE || vibrationDuration == MEDIUM_PAUSE || vibrationDuration == LONG_PAUSE
                    } else {
                        vibrationDuration == SHORT || vibrationDuration == MEDIUM || vibrationDuration == LONG
                    }
                    if (!isExpected) {
                        return false
                    }
                    if (x == lastIndex) {
                        return true
                    }
                }
                return true
            }
        }
    }

    companion object {
        val NO_VIBRATION_PATTERN_DELAY = 0

        // The first entry of the pattern is the delay before the vibration starts
        fun getPattern(vararg vibrationPatternDurations: VibrationDuration): LongArray {
            VibrationDuration.validateCorrectPattern(vibrationPatternDurations)
            // One extra slot holds the leading delay. For example, SHORT, MEDIUM_PAUSE, LONG
            // becomes [0, 100, 250, 500], which the vibrator reads as off 0, on 100, off 250, on
            // 500.
            val vibrationPattern = LongArray(vibrationPatternDurations.size + 1)
            vibrationPattern[0] = NO_VIBRATION_PATTERN_DELAY.toLong()
            val lastIndex = vibrationPatternDurations.size
            for (x in 1..lastIndex) {
                vibrationPattern[x] = vibrationPatternDurations[x - 1].duration.toLong()
            }
            return vibrationPattern
        }
    }
}
