package com.ixrivik.android.recycler

import android.view.View
import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationViewHolder
import com.ixrivik.restclient.model.Communication

/**
 * Passes a long click on to the view holder
 */
internal class BindLongClickListener(var holder: CommunicationViewHolder, var item: Communication) :
        View.OnLongClickListener
{
    // The return value tells Android whether the long click was consumed.
    override fun onLongClick(view: View): Boolean {
        return holder.handleOnLongClick(item)
    }
}
