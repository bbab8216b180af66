/*
 * Click handler for a GSM call row that either starts a transfer through the adapter's
 * running-calls monitor or, when ixrivikCalls is 1 or less, asks the user to pick a transfer
 * contact.
 */
package com.ixrivik.android.adapter

import android.view.View
import android.widget.Toast
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.MessageListener

class CallsAdapterGsmCallClickListener(
    private val holder: CallsAdapter.MyViewHolder,
    private val ixrivikCalls: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The transfer call casts the adapter context to MessageListener, so that context must
        // implement it or a ClassCastException is thrown.
        if (ixrivikCalls > 1) {
            holder.adapter.runningCallsMonitor.transfer(
                holder.adapter.context,
                holder.adapter.context as MessageListener,
                holder.adapter.loader
            )
        } else {
            // Otherwise a long toast names the needed step, and the listener opens the new-call
            // flow.
            Toast.makeText(holder.adapter.context, holder.adapter.context.getString(R.string.chooseTransferContact), Toast.LENGTH_LONG).show()
            holder.adapter.listener.onClickNewCall()
        }
    }
}
