/*
 * An Rx error callback for loading version info: it converts the throwable with
 * asRetrofitException, logs it under the fragment's tag and passes it to onLoginError.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.util.logging.Log
import io.reactivex.rxjava3.functions.Consumer

internal class LoadVersionInfoErrorConsumer(
    private val action: LoginFragment.OnLoginAction
) : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        Log.e(action.fragment.TAG, "loadVersionInfo()::Failed: " + e.asRetrofitException())
        action.onLoginError(e.asRetrofitException())
    }
}
