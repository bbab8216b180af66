package com.ixrivik.android.recycler

import android.view.View
import com.ixrivik.restclient.model.Contact

// Forwards a tap on a recent contact item together with its position.
internal class RecentContactItemClickListener(
    private val listener: RecentContactContentAdapter.RecentContactClickListener,
    private val item: Contact,
    private val pos: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // pos is fixed when the listener is built, so it can go stale if items move before the
        // next bind.
        listener.onItemClicked(item, pos)
    }
}
