/*
 * Logs an analytics event and, when an activity is available, opens a Dialog5Buttons offering
 * view, reply, reply all and forward. EmailActionTransferLineCallback receives this listener,
 * through which it can reach the holder.
 */
package com.ixrivik.android.recycler

import android.view.View
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.Dialog5Buttons
import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationViewHolder
import com.ixrivik.android.util.analytics.AnalyticsEvent

internal class RenderEmailContentClickListener(var holder: CommunicationViewHolder) :
        View.OnClickListener {
    override fun onClick(view: View) {
        // The event is logged before the activity check, so it is recorded even when no dialog is
        // shown.
        holder.adapter.ixrivikAnalytics.logEvent(AnalyticsEvent.ACTION_BUTTON_TOUCHED)
        if (holder.adapter.activity != null) {
            // All labels come from the row's context.
            Dialog5Buttons.newInstance(
                holder.adapter.activity,
                holder.itemView.context.getString(R.string.choose_action),
                "",
                holder.itemView.context.getString(R.string.view),
                holder.itemView.context.getString(R.string.reply),
                holder.itemView.context.getString(R.string.reply_all),
                holder.itemView.context.getString(R.string.forward),
                EmailActionTransferLineCallback(this)
            )
        }
    }
}
