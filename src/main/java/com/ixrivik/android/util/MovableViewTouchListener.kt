/*
 * Tracks a drag in screen coordinates. ACTION_DOWN stores the start point and the view's offset
 * from the finger. Each ACTION_MOVE places the view at the finger plus that offset, clamped to the
 * parent. ACTION_UP turns a touch that barely moved into performClick.
 */
package com.ixrivik.android.util

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Lets a view be dragged around inside its parent; a touch that does not move further than the
 * touch slop stays a click.
 */
class MovableViewTouchListener : View.OnTouchListener {

    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * The offset keeps the view from jumping under the finger: for example, a view at x 100
     * touched at raw x 130 gives dX -30, so the view stays 30 px left of the finger.
     */
    private var dX = 0f
    private var dY = 0f

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX
                downRawY = event.rawY
                dX = view.x - downRawX
                dY = view.y - downRawY
            }
            MotionEvent.ACTION_MOVE -> {
                val parent = view.parent as View
                // Clamping to parent size minus view size keeps the whole view inside the parent.
                // A view larger than its parent is held at 0 by coerceAtLeast, because coerceIn
                // throws when its range is empty.
                view.x = (event.rawX + dX).coerceIn(0f, (parent.width - view.width).toFloat().coerceAtLeast(0f))
                view.y = (event.rawY + dY).coerceIn(0f, (parent.height - view.height).toFloat().coerceAtLeast(0f))
            }
            MotionEvent.ACTION_UP -> {
                val touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop
                // Distances are measured from the down point, so a drag that returns near its
                // start still counts as a click.
                if (abs(event.rawX - downRawX) < touchSlop && abs(event.rawY - downRawY) < touchSlop) {
                    view.performClick()
                }
            }
            else -> return false
        }
        return true
    }
}
