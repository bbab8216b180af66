/*
 * Logs failures of the wait-for-call-confirmation update as an RxJava error consumer, converting
 * each throwable with asRetrofitException before logging.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.util.logging.Log
import io.reactivex.rxjava3.functions.Consumer

object CallConfirmationErrorLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Log.e("SettingsFragment", "putWaitForCallConfirmation()::Failed: ${throwable.asRetrofitException()}")
    }
}
