package com.ixrivik.android.adapter

import android.os.Handler
import android.os.Looper
import android.widget.RelativeLayout
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.ActivityToFragmentCommunicationCallback
import com.ixrivik.android.util.Flags

class CallsAdapterAlternativeNumberCallback(val holder: CallsAdapter.MyViewHolder) : ActivityToFragmentCommunicationCallback {
    // Hangs up this call while flagged as calling, then clears the flag shortly after
    override fun sendData(value: String) {
        // Set before the hangup click so handlers running during it see the calling state.
        Flags.calling = true
        // Reuses the row's hangup button handler instead of duplicating its logic.
        holder.itemView.findViewById<RelativeLayout>(R.id.call_item_hangup).callOnClick()
        // Cleared on the main thread 1500 ms later, not immediately.
        Handler(Looper.getMainLooper()).postDelayed({ Flags.calling = false }, 1500)
    }

}
