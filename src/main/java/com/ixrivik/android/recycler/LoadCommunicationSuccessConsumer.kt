/*
 * Acts as the success consumer of an Rx load of the full Communication and passes the result to
 * the view holder unchanged.
 */
package com.ixrivik.android.recycler

import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationViewHolder
import com.ixrivik.restclient.model.Communication
import io.reactivex.rxjava3.functions.Consumer

internal class LoadCommunicationSuccessConsumer<T>(var holder: CommunicationViewHolder) :
        Consumer<Communication> {
    override fun accept(communication: Communication) {
        holder.onFullCommunicationLoaded(communication)
    }
}
