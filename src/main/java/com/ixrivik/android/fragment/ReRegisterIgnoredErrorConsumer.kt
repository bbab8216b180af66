/*
 * An error consumer for re-registering that drops every error without logging it.
 */
package com.ixrivik.android.fragment

import io.reactivex.rxjava3.functions.Consumer

object ReRegisterIgnoredErrorConsumer : Consumer<Throwable> {
    override fun accept(ignored: Throwable) {}
}
