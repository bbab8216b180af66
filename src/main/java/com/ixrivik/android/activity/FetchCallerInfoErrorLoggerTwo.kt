/*
 * Error handler that logs a failed GetCallersInfo call through the file logger, converting the
 * throwable with asRetrofitException first; it holds no state, so sharing it is fine.
 */
package com.ixrivik.android.activity

import com.bosphere.filelogger.FL
import com.ixrivik.android.server.model.asRetrofitException
import io.reactivex.rxjava3.functions.Consumer

internal object FetchCallerInfoErrorLoggerTwo: Consumer<Throwable> {

    override fun accept(t: Throwable) {
        val exception = t.asRetrofitException()
        "SIPManager GetCallersInfo: ${exception}}".let {
            FL.e("Error $it")
        }
    }

}
