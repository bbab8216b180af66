/*
 * Acts on the user's choice in a five-button dialog opened for an email row. It reaches the row's
 * holder, activity and communication through the click listener that opened the dialog.
 */
package com.ixrivik.android.recycler

import com.ixrivik.android.fragment.dialogs.Dialog5Buttons
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailViewer
import com.ixrivik.android.interfaces.TransferLineCallback

/**
 * Carries out the action chosen for an email row: view it (which marks it read), reply, reply to
 * all or forward it. Cancel does nothing.
 */
internal class EmailActionTransferLineCallback(private val clickListener: RenderEmailContentClickListener) :
        TransferLineCallback {

    override fun onValueChosen(which: Int) {
        // The holder and communication are read when the choice is made, so they reflect the row's
        // latest bind.
        val holder = clickListener.holder
        val activity = holder.adapter.activity
        val communication = holder.communication
        when (which) {
            Dialog5Buttons.BUTTON1 -> {
                DialogFullScreenEmailViewer.newInstance(activity, communication)
                // Viewing marks only unread incoming emails. Passing true tells
                // markCommunicationAsRead that the message is unread, so it is marked read.
                if (communication.isIncoming && !communication.isRead) {
                    holder.markCommunicationAsRead(true, EmptyCommunicationStatusListener())
                }
            }
            // Reply, reply to all and forward differ only in the EmailType given to the composer.
            Dialog5Buttons.BUTTON2 -> DialogFullScreenEmailComposer.newInstance(activity, null, null,
                    communication, DialogFullScreenEmailComposer.Companion.EmailType.Reply)
            Dialog5Buttons.BUTTON3 -> DialogFullScreenEmailComposer.newInstance(activity, null, null,
                    communication, DialogFullScreenEmailComposer.Companion.EmailType.ReplyAll)
            Dialog5Buttons.BUTTON4 -> DialogFullScreenEmailComposer.newInstance(activity, null, null,
                    communication, DialogFullScreenEmailComposer.Companion.EmailType.Forward)
        }
    }
}
