/*
 * No-op RxJava error consumer; every Throwable passed in is dropped.
 */
package com.ixrivik.android.fragment

import io.reactivex.rxjava3.functions.Consumer

internal object EmptyErrorConsumer : Consumer<Throwable> {
    override fun accept (t : Throwable) {
        // Empty body
    }
}
