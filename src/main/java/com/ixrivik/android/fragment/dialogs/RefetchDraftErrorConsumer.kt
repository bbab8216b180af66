/*
 * Logs a failed draft reload at info level under the composer's tag. The error is first converted
 * with asRetrofitException, and no view changes.
 */
package com.ixrivik.android.fragment.dialogs

import com.bosphere.filelogger.FL
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.TAG
import com.ixrivik.android.server.model.asRetrofitException
import io.reactivex.rxjava3.functions.Consumer

internal object  RefetchDraftErrorConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        FL.i(TAG,"DraftLoader Response Error: ${t.asRetrofitException()}")
    }
}
