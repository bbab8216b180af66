/*
 * Logs a failed call-confirmation stream as an error under the activity's tag. Before logging, it
 * converts the throwable with asRetrofitException.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.util.logging.Log

import io.reactivex.rxjava3.functions.Consumer

/**
 * MainActivitySetCallConfirmationErrorConsumer
 *
 * Module: com.ixrivik.android.activity
 */

internal object MainActivitySetCallConfirmationErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Log.e(MainActivity.TAG, "putWaitForCallConfirmation()::Failed: ${throwable.asRetrofitException()}")
    }

}
