/*
 * Handles a failed draft update by logging the error converted with asRetrofitException, then
 * handling the timer with the same flag as on success, leaving emailMessageOriginal unchanged.
 */
package com.ixrivik.android.fragment.dialogs

import com.bosphere.filelogger.FL
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.startOrStopTimer
import com.ixrivik.android.server.model.asRetrofitException
import io.reactivex.rxjava3.functions.Consumer

class DraftUpdateErrorConsumer(private val timer:Boolean) :Consumer<Throwable> {
    override fun accept(e: Throwable) {
        FL.d("DraftPatcher", "DraftPatcher called , Error: " + e.asRetrofitException().toString())
        startOrStopTimer(timer)
    }
}
