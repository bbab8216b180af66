/*
 * Handles a failed draft request as an RxJava error consumer. It logs the error, clears the
 * composer's countDownStarted flag, then starts its timer again.
 */
package com.ixrivik.android.fragment.dialogs

import com.bosphere.filelogger.FL
import com.ixrivik.android.server.model.asRetrofitException

import io.reactivex.rxjava3.functions.Consumer

object TokenErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        FL.d("DraftPatcher", "DraftPatcher called , Error: ${t.asRetrofitException()}")
        DialogFullScreenEmailComposer.countDownStarted = false
        DialogFullScreenEmailComposer.startTimer()
    }
}
