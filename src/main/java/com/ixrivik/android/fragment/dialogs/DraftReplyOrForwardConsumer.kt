/*
 * Handles a successful reply or forward draft response by storing the returned message and its oid
 * as the composer's current draft and refreshing the bottom sheet's views from that message.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.bosphere.filelogger.FL
import com.ixrivik.restclient.model.Communication
import io.reactivex.rxjava3.functions.Consumer

class DraftReplyOrForwardConsumer(val bottomSheet: View, val context: FragmentActivity): Consumer<Communication> {
    override fun accept(message: Communication) {
        FL.d("DraftReplyOrForwardAdder", "DraftReplyOrForwardAdder called , is successful: " + "Dispatched")
        if (message != null) {
            DialogFullScreenEmailComposer.emailMessage = message
            DialogFullScreenEmailComposer.oid = message.oid
            DialogFullScreenEmailComposer.refreshViewsAfterLoaderResponse(message, bottomSheet)
        }
        // The refresh broadcast is sent whether or not a message was stored.
        DialogFullScreenEmailComposer.sendBroadcastRefresh(context)
    }
}
