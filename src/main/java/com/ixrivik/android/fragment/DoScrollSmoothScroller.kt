/*
 * Smooth scroller that aligns the target item with the top of the list, at a speed the caller may
 * set.
 */
package com.ixrivik.android.fragment

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearSmoothScroller

class DoScrollSmoothScroller internal constructor(
    context: Context,
    private val fragment: AddressableCommunicationFragment,
    private val value: Float?
) :
    LinearSmoothScroller(context) {

    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        // Milliseconds per inch, so 250 at 480 dpi gives about 0.52 ms per pixel.
        val speed = value ?: 250f
        return speed / displayMetrics.densityDpi
    }

    override fun getVerticalSnapPreference(): Int {
        return SNAP_TO_START
    }
}
