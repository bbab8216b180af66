package com.ixrivik.android.recycler

import android.view.View

// Forwards a long press with the holder's communication and consumes the event.
internal class RecentContactItemLongClickListener(
    private val holder: RecentContactContentAdapter.RecentContactViewHolder,
    private val listener: RecentContactContentAdapter.RecentContactClickListener
) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        // Reads holder.communication at press time, so it reflects the latest bind.
        listener.onItemLongClick(holder.communication)
        // Returning true consumes the press, so no normal click follows it.
        return true
    }
}
