/*
 * Reads the density from the context on each call; the two conversions are inverses of each other.
 */
package com.ixrivik.android.util.display

import android.content.Context

/**
 * Converts between density-independent pixels and pixels of this screen.
 */
class DisplayUtil(private val context: Context) {

    private val density: Float
        get() = context.resources.displayMetrics.density

    /**
     * E.g. 16 dp at density 2.0 gives 32 px.
     */
    fun pxFromDp(dp: Float): Float = dp * density

    fun dpFromPx(px: Float): Float = px / density
}
