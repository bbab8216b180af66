/*
 * Lets a click on a quoted replied message go to that message by handing its oid to the adapter's
 * onGoToRepliedListener.
 */
package com.ixrivik.android.recycler

import android.view.View
import com.ixrivik.android.model.dto.RepliedCommunication
import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationViewHolder

internal class RepliedMessageClickListener(
    private val holder: CommunicationViewHolder,
    private val replied: RepliedCommunication
) : View.OnClickListener {
    override fun onClick(view: View) {
        holder.adapter.onGoToRepliedListener.onGoToReplied(replied.oid)
    }
}
