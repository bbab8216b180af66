/*
 * An error consumer that swallows each error it receives and logs nothing.
 */
package com.ixrivik.android.fragment

import io.reactivex.rxjava3.functions.Consumer

object ResumeIgnoredErrorConsumer : Consumer<Throwable> {
    override fun accept(ignored: Throwable) {}
}
