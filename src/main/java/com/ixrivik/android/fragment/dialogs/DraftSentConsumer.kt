/*
 * Handles a successful send-draft response by storing the returned message and its oid in the
 * composer, logging, and sending the composer's refresh broadcast through the given activity.
 */
package com.ixrivik.android.fragment.dialogs

import androidx.fragment.app.FragmentActivity
import com.bosphere.filelogger.FL
import com.ixrivik.restclient.model.Communication
import io.reactivex.rxjava3.functions.Consumer

class DraftSentConsumer(val context: FragmentActivity): Consumer<Communication> {
    override fun accept(message: Communication) {
        DialogFullScreenEmailComposer.emailMessage = message
        DialogFullScreenEmailComposer.oid = message?.oid
        FL.d("DraftSender", "DraftAdder called , is successful: " + "Dispatched")
        DialogFullScreenEmailComposer.sendBroadcastRefresh(context)
    }
}
