package com.ixrivik.android.activity

import io.reactivex.rxjava3.functions.Consumer

/**
 * MainActivityOnResumeErrorConsumer
 *
 * Module: com.ixrivik.android.activity
 */

internal object MainActivityOnResumeErrorConsumer : Consumer<Throwable> {
    /**
     * Failures are dropped on purpose, with no log or retry.
     */
    override fun accept(throwable: Throwable) {} // errors are ignored
}
