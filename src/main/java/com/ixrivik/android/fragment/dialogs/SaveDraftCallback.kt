/*
 * Acts on the button chosen in a three-button dialog about the current draft. The first button
 * patches the draft on the server from the composer's current content, compared against
 * emailMessageOriginal. The second button deletes the draft by oid. After either request succeeds,
 * sendBroadcastRefresh runs on the main thread. Both requests are added to the shared
 * compositeDisposable, so disposing it drops their callbacks.
 */
package com.ixrivik.android.fragment.dialogs

import android.app.Dialog
import android.content.Context
import com.bosphere.filelogger.FL
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.TAG
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.compositeDisposable
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.emailApiService
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.emailMessageOriginal
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.oid
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.sendBroadcastRefresh
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.setDataInEmailMessage
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.ixrivikAnalytics
import com.ixrivik.android.interfaces.TransferLineCallback
import com.ixrivik.android.util.analytics.AnalyticsEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Action

/**
 * context is used only for the refresh broadcast, and dialog is the one dismissed after a choice.
 */
class SaveDraftCallback(private val context: Context, private val dialog: Dialog) :
    TransferLineCallback {
    override fun onValueChosen(which: Int) {
        // Only BUTTON1 and BUTTON2 are handled. Any other value of which returns with no request,
        // dismissal or analytics event.
        if (which == Dialog3Buttons.BUTTON1) {
            // The try catches only errors thrown while building the request, such as a null oid;
            // the composer then stays open with what it holds. Errors from the request itself go
            // to SaveDraftErrorConsumer.
            try {
                // setDataInEmailMessage() runs while the request is built, so the patch carries
                // what the composer holds at the moment of the tap.
                compositeDisposable.add(
                    emailApiService.patchDraft(
                        setDataInEmailMessage(),
                        emailMessageOriginal,
                        oid!!
                    )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            object : Action {
                                override fun run() {
                                    FL.d(
                                        "DraftPatcher", "DraftPatcher called , is successful: Dispatched"
                                    )

                                    // Runs on the main thread because of the observeOn above.
                                    sendBroadcastRefresh(context)

                                }
                            },
                            SaveDraftErrorConsumer
                        )
                )
                // The dialog closes at once without waiting for the patch.
                dialog.dismiss()
            } catch (e: Exception) {
                // When building fails, the dialog stays open, but the save analytics event below
                // is still logged.
                FL.e(TAG, "Error in showDialogToSaveAsDraft DraftPatcher: " + e.message)
            }
            ixrivikAnalytics.logEvent(AnalyticsEvent.TOUCHED_SAVE_DRAFT_EMAIL_BUTTON)
        } else if (which == Dialog3Buttons.BUTTON2) {
            // With a null oid no delete request is made, yet the dialog still closes and the event
            // is logged.
            oid?.let {
                compositeDisposable.add(
                    emailApiService.removeDraft(it)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            object : Action {
                                override fun run() {
                                    FL.d(
                                        "DraftRemover", "DraftRemover called , is successful: Dispatched"
                                    )
                                    sendBroadcastRefresh(context)

                                }
                            },
                            RemoveDraftErrorConsumer
                        )
                )

            }
            // Dismissed before the delete finishes. The outcome shows up only in the log and the
            // refresh broadcast.
            dialog.dismiss()
            ixrivikAnalytics.logEvent(AnalyticsEvent.TOUCHED_DELETE_DRAFT_EMAIL_BUTTON)
        }
    }
}
