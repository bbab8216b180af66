/*
 * A java.util.Timer fires every 15 seconds on its own thread. Each time, the task reads the call
 * state through the wrapper. It then either invokes the stored callback or calls start again,
 * which cancels the current timer and schedules a new one. The callback and timer fields are
 * shared between the caller's thread and the timer thread. After an idle notification, the
 * fixed-rate schedule keeps running, so the callback fires again every 15 seconds until stop is
 * called.
 */
package com.ixrivik.android.timer

import android.telephony.TelephonyManager
import com.bosphere.filelogger.FL
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.systemservicewrappers.TelephonyManagerWrapper
import java.util.Timer
import java.util.TimerTask
import org.koin.core.component.KoinComponent

/**
 * Notifies the callback once the countdown has passed while the phone is idle;
 * while a call is still ongoing the countdown is restarted.
 */
class IxrivikContactResetTimer(private val telephonyManagerWrapper: TelephonyManagerWrapper): KoinComponent {

    private var callback: IxrivikContactResetTimerCallback? = null
    private var timer: Timer? = null
    private val TAG = Log.getTag(this, Log.Cat.PHONE)
    /**
     * Used both as the first delay and as the repeat period, in milliseconds.
     */
    private val COUNTDOWN_TIME = 15000

    fun start(callback: IxrivikContactResetTimerCallback) {
        FL.i(TAG, "Test Contact IxrivikContactResetTimer finished")

        // Cancelling any previous timer keeps only one schedule active per instance.
        if (timer != null) {
            stop()
        }
        this.callback = callback
        try {
            timer = Timer()
            timer!!.scheduleAtFixedRate(
                    IxrivikContactResetTimerTask(),
                    COUNTDOWN_TIME.toLong(), COUNTDOWN_TIME.toLong()
            )
        } catch (e: Exception) {
            FL.e(TAG,"Test Contact Error in IxrivikContactResetTimer: " + e.message)
        }
    }

    fun stop() {

        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    private inner class IxrivikContactResetTimerTask: TimerTask() {
        override fun run() {
            FL.i(TAG,"Test Contact IxrivikContactResetTimer finished")

            val callState = telephonyManagerWrapper.getCallState()
            if(callState == TelephonyManager.CALL_STATE_IDLE) {
                FL.i(TAG,"Test Contact  IxrivikContactResetTimer finished AND IDLE")
                callback!!.onFinishIxrivikContactResetCountDown()
            }else {
                FL.i(TAG,"Test Contact IxrivikContactResetTimer finished BUT still in call")

                if(callback != null) {
                    // Restarting from inside the task cancels this task's own timer and begins a
                    // fresh 15-second wait before the call state is checked again.
                    start(callback!!)
                }
            }
        }
    }

    interface IxrivikContactResetTimerCallback {
        fun onFinishIxrivikContactResetCountDown()
    }
}
