/*
 * Wraps the adapter's onScroll callback as a Runnable, so it can be run later.
 */
package com.ixrivik.android.recycler

import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationViewHolder

internal class ScrollToBottomRunnable(private val holder: CommunicationViewHolder) : Runnable {
    override fun run() {
        holder.adapter.onScrollListener.onScroll()
    }
}
