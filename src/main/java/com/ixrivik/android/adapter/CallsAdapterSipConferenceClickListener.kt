/*
 * Click handler that passes this row's SIP call id to the SIP listener's onConference.
 */
package com.ixrivik.android.adapter

import android.view.View

class CallsAdapterSipConferenceClickListener(
    private val holder: CallsAdapter.MyViewHolder,
    private val callId: String,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.adapter.listenerSip.onConference(callId)
    }
}
