/*
 * An Rx error callback for login that logs the converted failure and routes it to one of two
 * login-error handlers.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.server.model.LoginResponsePayload
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.util.logging.Log
import io.reactivex.rxjava3.functions.Consumer

internal class StartLoginRequestErrorConsumer(
    private val action: LoginFragment.OnLoginAction
) : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        val retrofitException = e.asRetrofitException()
        Log.e(action.fragment.TAG, "login()::Failed: $retrofitException")
        // An invalid token duration gets its own handler; every other failure goes to the generic
        // onLoginError.
        if (LoginResponsePayload.isTokenDurationNotValid(retrofitException))
            action.onLoginErrorTokenDurationInvalid(retrofitException)
        else
            action.onLoginError(retrofitException)
    }
}
