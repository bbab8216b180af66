/*
 * Builds a Completable that posts a StatusChangedUiRunnable to the UI thread while the fragment is
 * attached. It then completes without waiting for that runnable, unless the subscriber has already
 * disposed.
 */
package com.ixrivik.android.fragment

import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.CompletableOnSubscribe

class SetStatusCompletable(
    val fragment: SettingsFragment
) : CompletableOnSubscribe {

    override fun subscribe(emitter: CompletableEmitter) {
        if (fragment.isAdded) {
            fragment.requireActivity().runOnUiThread(StatusChangedUiRunnable(this))
        }

        if (!emitter.isDisposed) {
            emitter.onComplete()
        }
    }
}
