/*
 * A single enum instance holds one process-wide timer. Starting 10 seconds after start, it calls
 * the most recently passed callback every 10 seconds on the timer thread until stop cancels it.
 */
package com.ixrivik.android.timer

import java.util.Timer
import java.util.TimerTask

enum class SearchInputResetTimer {

    INSTANCE;

    private var callback: SearchInputResetTimerCallback? = null
    private var timer: Timer? = null
    private val COUNTDOWN_TIME_MILLIS = 10000

    fun start(callback: SearchInputResetTimerCallback) {
        this.callback = callback
        // A repeated start replaces the callback and cancels the old timer, so the countdown waits
        // a full 10 seconds again.
        clearRunningTimer()
        timer = Timer()
        timer!!.scheduleAtFixedRate(IxrivikContactResetTimerTask(), COUNTDOWN_TIME_MILLIS.toLong(), COUNTDOWN_TIME_MILLIS.toLong())
    }

    private fun clearRunningTimer() {
        stop()
    }

    fun stop() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    private inner class IxrivikContactResetTimerTask : TimerTask() {
        override fun run() {
            callback!!.onFinishSearchInputResetCountDown()
        }
    }

    interface SearchInputResetTimerCallback {
        fun onFinishSearchInputResetCountDown()
    }
}
