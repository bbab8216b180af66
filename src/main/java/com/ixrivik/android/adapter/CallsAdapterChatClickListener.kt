/*
 * Click handler for a call row that hands the row's Addressable to the adapter listener's
 * onStartChat.
 */
package com.ixrivik.android.adapter

import android.view.View
import com.ixrivik.restclient.model.Addressable

class CallsAdapterChatClickListener(
    private val holder: CallsAdapter.MyViewHolder,
    private val addressable: Addressable,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.adapter.listener.onStartChat(addressable)
    }
}
