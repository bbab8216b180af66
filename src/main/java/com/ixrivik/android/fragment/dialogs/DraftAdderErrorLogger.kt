/*
 * Handles errors from the draft-adding request by logging the asRetrofitException form at info
 * level under the composer's tag.
 */
package com.ixrivik.android.fragment.dialogs

import com.bosphere.filelogger.FL
import com.ixrivik.android.server.model.asRetrofitException
import io.reactivex.rxjava3.functions.Consumer

object DraftAdderErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        FL.i(DialogFullScreenEmailComposer.TAG, "DraftAdder Response Error: " + t.asRetrofitException().toString())
    }
}
