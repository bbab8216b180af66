/*
 * Logs any throwable it receives at debug level under MainActivity.TAG, after first converting it
 * with asRetrofitException.
 */
package com.ixrivik.android.activity

import com.bosphere.filelogger.FL
import com.ixrivik.android.server.model.asRetrofitException
import io.reactivex.rxjava3.functions.Consumer

internal object ProperSettingsErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        FL.d(MainActivity.TAG, "PBX_CALLER_ID error: ${e.asRetrofitException()}")
    }
}
