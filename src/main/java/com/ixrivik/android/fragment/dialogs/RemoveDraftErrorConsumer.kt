/*
 * Logs at debug level, under the DraftRemover tag, why a draft deletion failed. The error is
 * converted with asRetrofitException first.
 */
package com.ixrivik.android.fragment.dialogs

import com.bosphere.filelogger.FL
import com.ixrivik.android.server.model.asRetrofitException
import io.reactivex.rxjava3.functions.Consumer

internal object RemoveDraftErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        FL.d("DraftRemover", "DraftRemover called , Error: ${t.asRetrofitException()}")
    }
}
