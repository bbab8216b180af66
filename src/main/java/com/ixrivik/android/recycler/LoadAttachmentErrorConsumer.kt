/*
 * Turns a failed attachment load into a RetrofitException and a localized message, and hands both
 * to the view holder, which decides how to show them.
 */
package com.ixrivik.android.recycler

import com.ixrivik.android.R
import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationViewHolder
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import io.reactivex.rxjava3.functions.Consumer

/**
 * Reports a failure to load the Communication of an Attachment
 */
internal class LoadAttachmentErrorConsumer<T>(var holder: CommunicationViewHolder) :
        Consumer<Throwable> {
    override fun accept(e: Throwable) {
        // The throwable is converted first, so the holder receives the RetrofitException form.
        val error: RetrofitException = e.asRetrofitException()
        // The text comes from the row's own context.
        val errorMessage: String =
            holder.itemView.context.getString(R.string.error_message_load_attachment)
        holder.onAttachmentLoadingError(error, errorMessage)
    }
}
