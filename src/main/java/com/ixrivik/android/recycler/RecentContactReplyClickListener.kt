/*
 * Click listener for a recent contact's reply button: it disables the tapped view, asks the holder
 * to reply, and posts a delayed runnable built from this listener.
 */
package com.ixrivik.android.recycler

import android.view.View

/**
 * Replies to the last communication of a recent contact. The button is disabled for a moment, so
 * a double tap does not start two replies.
 */
internal class RecentContactReplyClickListener(val holder: RecentContactContentAdapter.RecentContactViewHolder) :
        View.OnClickListener {

    override fun onClick(view: View) {
        // The view is disabled before reply() runs, so a second tap is ignored from the start.
        view.isEnabled = false
        holder.reply()
        view.postDelayed(RecentContactReplyEnabler(this), REENABLE_DELAY_MILLIS)
    }

    private companion object {
        const val REENABLE_DELAY_MILLIS = 1000L
    }
}
