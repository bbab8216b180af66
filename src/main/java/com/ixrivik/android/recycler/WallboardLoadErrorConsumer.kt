/*
 * Error callback for loading a wallboard. It shows the throwable as a Retrofit error dialog
 * through the adapter's MessageListener, then tells the holder that loading has finished.
 */
package com.ixrivik.android.recycler

import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.server.model.asRetrofitException

import io.reactivex.rxjava3.functions.Consumer

class WallboardLoadErrorConsumer(
    private val holder: WallboardContentAdapter.WallboardViewHolder
) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        val messageListener: MessageListener = holder.adapter.messageListener
        messageListener.showRetrofitErrorDialog(throwable.asRetrofitException())
        holder.refreshWallboardLoadingFinished()
    }
}
