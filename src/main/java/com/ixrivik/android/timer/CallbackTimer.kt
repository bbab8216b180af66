/*
 * Runs a callback once, a fixed delay after the latest start or reset call, on the thread whose
 * looper was current when the timer was constructed.
 */
package com.ixrivik.android.timer

import android.os.Handler
import java.util.Timer
import java.util.TimerTask

class CallbackTimer(private val callback: TimerCallback, private val delayInMilliSeconds: Int) {
    private val timer = Timer()
    private var timerTask: TimerTask? = null
    internal val myHandler = Handler()
    internal val myRunnable = Runnable { callback.timerCallback() }

    interface TimerCallback {
        fun timerCallback()
    }

    private fun getNewTimerTask(): TimerTask = object : TimerTask() {
        override fun run() {
            myHandler.post(myRunnable)
        }
    }

    fun start() {
        // Cancelling the pending task first means calling start again restarts the delay instead
        // of queuing a second callback; the same Timer thread is reused.
        timerTask?.cancel()
        timerTask = getNewTimerTask()
        timer.schedule(timerTask, delayInMilliSeconds.toLong())
    }

    fun reset() {
        start()
    }
}
