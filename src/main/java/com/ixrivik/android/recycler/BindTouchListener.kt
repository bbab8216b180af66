package com.ixrivik.android.recycler

import android.view.MotionEvent
import android.view.View
import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationViewHolder
import com.ixrivik.restclient.model.Communication

/**
 * Handles the long click when the ACTION_CANCEL event happens and the previous event was an ACTION_DOWN event
 */
internal class BindTouchListener(var holder: CommunicationViewHolder, var item: Communication) :
        View.OnTouchListener
{
    // Treats a CANCEL that directly follows a DOWN as a long press, then always records the
    // current action.
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val action = event.action
        if (action == MotionEvent.ACTION_CANCEL && holder.previousEvent == MotionEvent.ACTION_DOWN) {
            holder.handleOnLongClick(item)
        }
        holder.previousEvent = action
        // Returning false leaves the event to other handlers, including the normal click and
        // long-click listeners.
        return false
    }
}
