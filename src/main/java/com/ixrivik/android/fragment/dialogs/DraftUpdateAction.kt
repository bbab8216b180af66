/*
 * Applies a completed draft update to the composer's shared state. The sent message's attachments,
 * participants, subject and contents become emailMessageOriginal, the timer is handled according
 * to the timer flag, and a pending participant addition triggers a refetch of the draft.
 */
package com.ixrivik.android.fragment.dialogs

import com.bosphere.filelogger.FL
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.addedParticipant
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.emailMessageOriginal
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.oid
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.refetchDraft
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.startOrStopTimer
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.view
import com.ixrivik.restclient.model.EmailMessage
import io.reactivex.rxjava3.functions.Action

class DraftUpdateAction(private val emailMessage: EmailMessage, private val timer:Boolean):Action {
    override fun run() {
        FL.d("DraftPatcher", "DraftPatcher called , is successful: " + "Dispatched")
        // New ArrayLists are made, so later changes to the sent message's lists leave the
        // original's lists alone; the elements themselves stay shared.
        emailMessageOriginal.attachments = ArrayList(emailMessage.attachments)
        emailMessageOriginal.participants = ArrayList(emailMessage.participants)
        emailMessageOriginal.subject = emailMessage.subject
        emailMessageOriginal.contents = emailMessage.contents
        startOrStopTimer(timer)
        if (addedParticipant) {
            // A participant was added: fetch the draft again once
            addedParticipant = false
            // oid and view must already be set when this runs, or the !! throws.
            refetchDraft(oid!!, view!!)
        }


    }
}
