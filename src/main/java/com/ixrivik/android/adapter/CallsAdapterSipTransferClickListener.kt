/*
 * Click handler that first shows a long toast asking for a transfer contact, then passes this
 * row's SIP call id to the SIP listener's onTransfer.
 */
package com.ixrivik.android.adapter

import android.view.View
import android.widget.Toast
import com.ixrivik.android.R

class CallsAdapterSipTransferClickListener(
    private val holder: CallsAdapter.MyViewHolder,
    private val callId: String,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        Toast.makeText(holder.adapter.context, holder.adapter.context.getString(R.string.chooseTransferContact), Toast.LENGTH_LONG).show()
        holder.adapter.listenerSip.onTransfer(callId)
    }
}
