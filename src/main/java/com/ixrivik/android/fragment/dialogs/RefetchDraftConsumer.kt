/*
 * Receives a reloaded draft. It stops any running countdown, clears the flag that marks one as
 * started, and then redraws the composer's views from that draft inside the given bottom sheet.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.View
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.countDownStarted
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.countDownTimer
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.refreshViewsAfterLoaderResponse
import com.ixrivik.restclient.model.Communication
import io.reactivex.rxjava3.functions.Consumer

internal class RefetchDraftConsumer(private val bottomSheet: View) :
    Consumer<Communication> {
    override fun accept(expand: Communication) {
        // countDownTimer may be null; in that case only the flag is reset before the views
        // refresh.
        countDownTimer?.cancel()
        countDownStarted = false
        refreshViewsAfterLoaderResponse(expand, bottomSheet)
    }

}
