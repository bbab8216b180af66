/*
 * Click handler that forwards this row's SIP call id to the adapter listener's onClickSIP.
 */
package com.ixrivik.android.adapter

import android.view.View

class CallsAdapterSipCallClickListener(
    private val holder: CallsAdapter.MyViewHolder,
    private val callId: String,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.adapter.listener.onClickSIP(callId);
    }
}
