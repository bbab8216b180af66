@file:JvmName("RetrofitExceptionKt")

package com.ixrivik.android.server.model

/**
 * A non-Retrofit throwable is not wrapped itself: its cause is, or a placeholder "Unknown"
 * throwable when it has none.
 */
fun Throwable.asRetrofitException() : RetrofitException {

    val cause = this.cause

    return if (this is RetrofitException)
        this
    else {
        val throwable = cause ?: Throwable("Unknown")
        RetrofitException.from(throwable)
    }

}
