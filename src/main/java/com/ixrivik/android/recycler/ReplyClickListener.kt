/*
 * Starts a reply when its view is clicked.
 */
package com.ixrivik.android.recycler

import android.view.View
import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationViewHolder
import com.ixrivik.restclient.model.Communication

/**
 * Reply to a communication.
 */
internal class ReplyClickListener(var holder: CommunicationViewHolder, var item: Communication) :
        View.OnClickListener {
    override fun onClick(view: View) {
        // The holder's contentText is read at click time and sent with the item's oid.
        holder.adapter.onReplyListener.onReply(item.oid, holder.contentText)
    }
}
