/*
 * Turns any error from an addressable lookup into a failed result, reported to the update handler
 * when there is one.
 */
package com.ixrivik.android.sip

import io.reactivex.rxjava3.functions.Consumer

internal class AddressableUpdateErrorConsumer(private val updateHandler: SIPManager.AddressableSIPUpdater?) :
    Consumer<Throwable> {
    override fun accept(t: Throwable) {
        if (updateHandler != null) {
            updateHandler.onFinished(false)
        }
    }
}
