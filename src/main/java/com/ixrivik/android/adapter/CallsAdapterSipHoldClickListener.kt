/*
 * Click handler that passes this row's SIP call id to onHold, then rebinds every row of the
 * adapter.
 */
package com.ixrivik.android.adapter

import android.view.View

class CallsAdapterSipHoldClickListener(
    private val holder: CallsAdapter.MyViewHolder,
    private val callId: String,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.adapter.listenerSip.onHold(callId)
        holder.adapter.notifyDataSetChanged()
    }
}
