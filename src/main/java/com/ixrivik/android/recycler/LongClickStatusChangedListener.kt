/*
 * Confirms a read or unread change with a snackbar once the holder reports that the status
 * changed.
 */
package com.ixrivik.android.recycler

import com.ixrivik.android.R
import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationStatusChangedListener
import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationViewHolder
import com.ixrivik.android.view.snackbar.Snackbar

class LongClickStatusChangedListener(
    var holder: CommunicationViewHolder,
    var isUnread: Boolean
) : CommunicationStatusChangedListener {
    override fun onCommunicationStatusChanged() {
        // When isUnread is true, the marked-as-read text is chosen; when it is false, the
        // marked-as-unread text is chosen. The property is read when the callback fires.
        val message: String =
            if (isUnread) holder.itemView.context.getString(R.string.marked_as_read)
            else holder.itemView.context.getString(R.string.marked_as_unread)

        // Uses the adapter's activity and message listener, so the snackbar belongs to the
        // activity that shows the list.
        Snackbar().make(
            holder.adapter.activity,
            holder.adapter.messageListener,
            message,
            0
        ).show()
    }
}
