package com.ixrivik.android.recycler

import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationViewHolder
import com.ixrivik.android.server.model.asRetrofitException
import io.reactivex.rxjava3.functions.Consumer

/**
 * Shows the error of a failed load of the full Communication, as long as the activity is still alive
 */
internal class LoadCommunicationErrorConsumer<T>(var holder: CommunicationViewHolder) :
        Consumer<Throwable> {
    /**
     * Skips the error dialog when the activity is null, finishing or destroyed, so no dialog
     * attaches to a dead window.
     */
    override fun accept(e: Throwable) {
        if (holder.adapter.activity != null && !(holder.adapter.activity.isDestroyed || holder.adapter.activity.isFinishing)) {
            holder.adapter.messageListener.showRetrofitErrorDialog(e.asRetrofitException())
        }
    }
}
