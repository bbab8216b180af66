/*
 * Fills a dial progress bar from zero to its maximum, reading the maximum as milliseconds and
 * ticking about every 16 ms, then notifies the callback.
 */
package com.ixrivik.android.timer

import android.os.CountDownTimer
import com.ixrivik.android.view.DialCountDownProgressBar

class DialCountDownTimer(
        private val countDownProgressBar: DialCountDownProgressBar,
        private val callback: DialCountDownTimerCallback
) : CountDownTimer(countDownProgressBar.maxProgress.toLong(), 16) {

    interface DialCountDownTimerCallback {
        fun onFinishDialCountDown()
    }

    override fun onTick(millisUntilFinished: Long) {
        // Progress equals elapsed milliseconds: with a maximum of 3000 and 1200 ms left, progress
        // becomes 1800.
        countDownProgressBar.progress = (countDownProgressBar.maxProgress - millisUntilFinished.toInt()).toInt()
    }

    override fun onFinish() {
        // Forces the bar full before notifying, because the last tick can leave some remaining
        // time above zero.
        countDownProgressBar.progress = countDownProgressBar.maxProgress.toInt()
        callback.onFinishDialCountDown()
    }
}
