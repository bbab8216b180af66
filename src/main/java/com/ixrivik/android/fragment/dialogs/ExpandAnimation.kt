/*
 * Grows a view's height with the animation's progress and switches to WRAP_CONTENT on the last
 * frame, so the view can keep resizing afterwards.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

class ExpandAnimation(val view: View, val targetHeight: Int): Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        // With targetHeight 200 and interpolatedTime 0.5, the height is set to 100.
        view.layoutParams.height = if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt()
        view.requestLayout()
    }

    override fun willChangeBounds(): Boolean {
        return true
    }
}
