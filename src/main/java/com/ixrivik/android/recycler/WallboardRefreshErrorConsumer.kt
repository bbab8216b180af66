/*
 * Error callback for a wallboard refresh, with the same steps as the load handler: show a Retrofit
 * error dialog through the adapter's MessageListener, then mark loading as finished.
 */
package com.ixrivik.android.recycler

import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.server.model.asRetrofitException

import io.reactivex.rxjava3.functions.Consumer

class WallboardRefreshErrorConsumer(
    private val holder: WallboardContentAdapter.WallboardViewHolder
) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        val messageListener: MessageListener = holder.adapter.messageListener
        messageListener.showRetrofitErrorDialog(throwable.asRetrofitException())
        holder.refreshWallboardLoadingFinished()
    }
}
