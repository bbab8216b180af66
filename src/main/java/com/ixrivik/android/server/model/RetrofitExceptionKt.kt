@file:JvmName("RetrofitExceptionKt")

package com.ixrivik.android.server.model

/**
 * A RetrofitException is returned as it is; any other throwable is wrapped, so an HttpException
 * keeps its status and URL.
 */
fun Throwable.asRetrofitException() : RetrofitException {

    return if (this is RetrofitException)
        this
    else {
        RetrofitException.from(this)
    }

}

@JvmName("toRetrofitException")
fun asRetrofitException(throwable: Throwable): RetrofitException = throwable.asRetrofitException()
