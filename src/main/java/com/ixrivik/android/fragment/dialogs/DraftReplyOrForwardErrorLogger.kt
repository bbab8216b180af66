/*
 * Handles errors from the reply or forward draft request by writing the asRetrofitException form
 * of the error to the debug log.
 */
package com.ixrivik.android.fragment.dialogs

import com.bosphere.filelogger.FL
import com.ixrivik.android.server.model.asRetrofitException
import io.reactivex.rxjava3.functions.Consumer

object DraftReplyOrForwardErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        FL.d("DraftReplyOrForwardAdder", "DraftReplyOrForwardAdder called , Error: " + t.asRetrofitException().toString())
    }
}
