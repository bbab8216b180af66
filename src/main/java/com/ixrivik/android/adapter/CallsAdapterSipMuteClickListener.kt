/*
 * Click handler that passes this row's SIP call id to the SIP listener's onMute.
 */
package com.ixrivik.android.adapter

import android.view.View

class CallsAdapterSipMuteClickListener(
    private val holder: CallsAdapter.MyViewHolder,
    private val callId: String,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.adapter.listenerSip.onMute(callId)
    }
}
