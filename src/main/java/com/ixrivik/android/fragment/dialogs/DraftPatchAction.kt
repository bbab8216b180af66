/*
 * Runs as an RxJava Action that logs the dispatch and then refetches the draft, but only when the
 * composer's shared view and oid are both set.
 */
package com.ixrivik.android.fragment.dialogs

import com.bosphere.filelogger.FL
import io.reactivex.rxjava3.functions.Action

object DraftPatchAction : Action {
    override fun run() {
        FL.d("DraftPatcher", "DraftPatcher called , is successful: Dispatched")
        if (DialogFullScreenEmailComposer.view != null && DialogFullScreenEmailComposer.oid != null) {
            DialogFullScreenEmailComposer.refetchDraft(DialogFullScreenEmailComposer.oid!!, DialogFullScreenEmailComposer.view!!)
        }
    }
}
