/*
 * Maps a number from 1 up to the size of a string-array resource to the array entry at that
 * position.
 */
package com.ixrivik.android.util.conversion

import android.content.Context

import com.ixrivik.android.R

object NumberFormatter {

    fun getOrdinal(context: Context, number: Int): String {
        val array = context.resources.getStringArray(R.array.ordinals_from_1_to_31)
        val maxValue = array.size

        if (number < 1 || number > maxValue) {
            throw IllegalArgumentException("Ordinal not supported, range: >= 1 and <= $maxValue")
        }

        // Shifts to zero-based indexing, so 3 reads array[2].
        return array[number - 1]
    }
}
