/*
 * On a click, asks the view holder to change the read state. Once the holder calls back that the
 * status changed, it shows a snackbar saying which way it changed.
 */
package com.ixrivik.android.recycler

import android.view.View
import com.ixrivik.android.R
import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationStatusChangedListener
import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationViewHolder
import com.ixrivik.android.view.snackbar.Snackbar

/**
 * Set a Communication to read or unread, depending on [isUnread]
 */
internal class MarkReadClickListener(var holder: CommunicationViewHolder, var isUnread: Boolean) :
        View.OnClickListener {
    override fun onClick(view: View) {
        // The holder gets isUnread directly. The anonymous listener reads the isUnread property
        // only when its callback runs, so a change made between the click and the callback affects
        // the message.
        holder.markCommunicationAsRead(isUnread, object : CommunicationStatusChangedListener {
            override fun onCommunicationStatusChanged() {
                // This matches LongClickStatusChangedListener: true gives marked-as-read, and
                // false gives marked-as-unread.
                val message: String =
                    if (isUnread) holder.itemView.context.getString(R.string.marked_as_read)
                    else holder.itemView.context.getString(R.string.marked_as_unread)

                Snackbar().make(
                    holder.adapter.activity,
                    holder.adapter.messageListener,
                    message,
                    0
                ).show()
            }
        })
    }
}
