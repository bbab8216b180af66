/*
 * Forwards a tap to the calls adapter's listener with the call captured at construction and the
 * HOLD_GSM flag; the tapped view itself is ignored.
 */
package com.ixrivik.android.adapter

import android.telecom.Call
import android.view.View
import com.ixrivik.android.util.Flags

/**
 * Sends a GSM hold action for this call to the adapter listener.
 */
class CallsAdapterGsmHoldButtonClickListener(
    private val holder: CallsAdapter.MyViewHolder,
    private val call: Call,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.adapter.listener.onClick(call, Flags.HOLD_GSM)
    }
}
