/*
 * Both animations make the view visible before animating and then run a ViewPropertyAnimator for
 * 300 ms; only slideInUp reports when it ends.
 */
package com.ixrivik.android.util.display

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/**
 * Animations that bring a view into sight.
 */
class Animation {

    interface AnimationEndCallback {
        fun onAnimationEnd()
    }

    fun fadeIn(view: View) {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        // setListener(null) clears a listener that an earlier slideInUp left on this view's
        // animator, so that old callback does not fire again.
        view.animate().alpha(1f).setDuration(DURATION_MILLIS).setListener(null)
    }

    /**
     * Slides the view up from below its own position; the callback follows the end of the slide.
     */
    fun slideInUp(view: View, callback: AnimationEndCallback) {
        view.visibility = View.VISIBLE
        // Starts one view height lower; a view not yet laid out has height 0 and so does not move.
        view.translationY = view.height.toFloat()
        view.animate().translationY(0f).setDuration(DURATION_MILLIS).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                callback.onAnimationEnd()
            }
        })
    }

    companion object {
        private const val DURATION_MILLIS = 300L
    }
}
