/*
 * A horizontal progress bar that owns at most one DialCountDownTimer, which is handed this bar and
 * the caller's callback. Callers set the maximum from the number of choices, then start the
 * countdown; starting again always cancels the running timer before a new one is made.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import com.ixrivik.android.timer.DialCountDownTimer

/**
 * Horizontal bar that fills up while the dial dialog counts down; progress and [maxProgress] are
 * in milliseconds.
 */
class DialCountDownProgressBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.progressBarStyleHorizontal
) : ProgressBar(context, attrs, defStyleAttr) {

    private var countDownTimer: DialCountDownTimer? = null

    private var maxProgressMillis = 0

    val maxProgress: Int
        get() = maxProgressMillis

    /**
     * The countdown gets a fixed time per choice shown in the dialog.
     */
    fun setMaxProgress(numberOfChoices: Int) {
        // Example: 3 choices give 3 × 2000 = 6000 ms, written both to the backing field and to
        // ProgressBar.max.
        maxProgressMillis = numberOfChoices * MILLIS_PER_CHOICE
        max = maxProgressMillis
    }

    /**
     * Restarts from an empty bar; the callback is told when the bar is full.
     */
    fun startCountDown(callback: DialCountDownTimer.DialCountDownTimerCallback) {
        // Cancelling and dropping the old timer first means no two timers run against this bar at
        // once.
        stopCountDown()
        progress = 0
        countDownTimer = DialCountDownTimer(this, callback).also { it.start() }
    }

    fun stopCountDown() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    companion object {
        private const val MILLIS_PER_CHOICE = 2000
    }
}
