/*
 * Forwards the full Communication, once loaded for an attachment, to the view holder. It is the
 * success counterpart of LoadAttachmentErrorConsumer.
 */
package com.ixrivik.android.recycler

import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationViewHolder
import com.ixrivik.restclient.model.Communication
import io.reactivex.rxjava3.functions.Consumer

internal class LoadAttachmentSuccessConsumer<T>(var holder: CommunicationViewHolder) :
        Consumer<Communication> {
    override fun accept(communication: Communication) {
        holder.onFullCommunicationLoadedForAttachment(communication)
    }
}
