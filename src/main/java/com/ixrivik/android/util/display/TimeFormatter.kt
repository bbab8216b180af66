/*
 * Renders a millisecond duration with days, hours, minutes, seconds and milliseconds, leaving out
 * every unit whose count is zero.
 */
package com.ixrivik.android.util.display

import java.util.concurrent.TimeUnit

object TimeFormatter {

    /**
     * Gives the largest units that are not zero, e.g. 3723004 gives "1h 2m 3s 4ms"; a negative
     * duration gets a minus sign.
     */
    fun durationToReadableStringMillis(millis: Long): String {
        var rest = Math.abs(millis)
        val parts = ArrayList<String>()
        for ((unit, suffix) in listOf(TimeUnit.DAYS to "d", TimeUnit.HOURS to "h", TimeUnit.MINUTES to "m", TimeUnit.SECONDS to "s")) {
            // Whole units left in rest; e.g. 90061000 ms gives 1d, then 1h, 1m and 1s in turn.
            val count = TimeUnit.MILLISECONDS.convert(1, unit).let { rest / it }
            if (count > 0) {
                parts.add("$count$suffix")
                rest -= count * TimeUnit.MILLISECONDS.convert(1, unit)
            }
        }
        // Milliseconds appear when some remain or when no other unit did, so 0 gives "0ms", and
        // 3600004 gives "1h 4ms" with zero minutes and seconds skipped.
        if (rest > 0 || parts.isEmpty()) {
            parts.add("${rest}ms")
        }
        return (if (millis < 0) "-" else "") + parts.joinToString(" ")
    }
}
