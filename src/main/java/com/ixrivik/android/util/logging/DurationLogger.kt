/*
 * Holds a single start time, set at construction and reset by start(). end() may be called
 * repeatedly, and each call measures from that same start.
 */
package com.ixrivik.android.util.logging

/**
 * Measures the time from start() to end(); with logOnEnd the duration is also logged by end().
 */
class DurationLogger(private val logOnEnd: Boolean = true) {

    private val TAG = Log.getTag(DurationLogger::class.java, Log.Cat.TIMER)

    private var startMillis = System.currentTimeMillis()

    fun start() = start(System.currentTimeMillis())

    /**
     * Accepts an earlier timestamp, so a measurement can begin before this logger was created or
     * reset.
     */
    fun start(startMillis: Long) {
        this.startMillis = startMillis
    }

    /**
     * @return the milliseconds since the start.
     */
    fun end(): Long {
        val duration = System.currentTimeMillis() - startMillis
        if (logOnEnd) {
            Log.d(TAG, "duration: $duration ms")
        }
        return duration
    }
}
