/*
 * Touch handler that marks this row's adapter position as the active SIP call, skipping this when
 * no SIPManager instance exists.
 */
package com.ixrivik.android.adapter

import android.view.MotionEvent
import android.view.View
import com.ixrivik.android.sip.SIPManager

class CallsAdapterSipActiveCallTouchListener(
    private val holder: CallsAdapter.MyViewHolder,
) : View.OnTouchListener {

    override fun onTouch(v: View?, e: MotionEvent?): Boolean {
        SIPManager.instance?.setActiveCallIndex(holder.adapterPosition)
        // Returns false so the touch still reaches click handling.
        return false
    }
}
