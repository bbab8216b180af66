package com.ixrivik.android.adapter

import android.telecom.Call
import android.view.View
import com.ixrivik.android.util.Flags

/**
 * Same GSM hold action as the first hold listener, for another button.
 */
class CallsAdapterGsmHoldClickListener2(
    private val holder: CallsAdapter.MyViewHolder,
    private val call: Call,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.adapter.listener.onClick(call, Flags.HOLD_GSM)
    }
}
