/*
 * Holds the search text in memory. startResetCountDown stores the listener and starts the shared
 * SearchInputResetTimer with this object as its callback; when the timer finishes, the text is
 * cleared and the listener is told.
 */
package com.ixrivik.android.model

import com.ixrivik.android.timer.SearchInputResetTimer

/**
 * The text typed in a search bar. It is kept while the search bar is closed, until the reset
 * countdown runs out; then it is cleared and the [InputResetListener] is told.
 */
class SearchBarInput : SearchInputResetTimer.SearchInputResetTimerCallback {

    private var input: String = ""
    private var inputResetListener: InputResetListener? = null

    val isEmpty: Boolean
        get() = input.isEmpty()

    fun get(): String = input

    fun set(input: String) {
        this.input = input
    }

    fun startResetCountDown(inputResetListener: InputResetListener) {
        this.inputResetListener = inputResetListener
        // The timer is a shared INSTANCE, and stopResetCountDown stops it no matter which input
        // started it.
        SearchInputResetTimer.INSTANCE.start(this)
    }

    fun stopResetCountDown() {
        SearchInputResetTimer.INSTANCE.stop()
    }

    /**
     * Runs on the timer's thread; the timer is stopped, so the input is reset once.
     */
    override fun onFinishSearchInputResetCountDown() {
        stopResetCountDown()
        input = ""
        // The listener can be null here only if the timer finished without startResetCountDown
        // having been called on this input.
        inputResetListener?.onInputReset()
    }

    interface InputResetListener {
        fun onInputReset()
    }
}
