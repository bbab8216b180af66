/*
 * Click handler for a call row that passes the oid of the row's Addressable to the adapter
 * listener's onClickTODO.
 */
package com.ixrivik.android.adapter

import android.view.View
import com.ixrivik.restclient.model.Addressable

class CallsAdapterAlternativeNumberClickListener(val holder: CallsAdapter.MyViewHolder, val addressable: Addressable) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.adapter.listener.onClickTODO(addressable.oid)
    }

}
