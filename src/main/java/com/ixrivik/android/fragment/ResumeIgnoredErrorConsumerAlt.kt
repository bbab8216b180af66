/*
 * Another error consumer that swallows errors silently, the same as ResumeIgnoredErrorConsumer.
 */
package com.ixrivik.android.fragment

import io.reactivex.rxjava3.functions.Consumer

object ResumeIgnoredErrorConsumerAlt : Consumer<Throwable> {
    override fun accept(ignored: Throwable) {}
}
