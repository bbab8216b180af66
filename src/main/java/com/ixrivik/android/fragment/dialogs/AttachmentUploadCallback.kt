/*
 * Handles the outcome of an attachment upload for the full-screen composer, reading and writing
 * its shared companion state. On success, the uploaded attachment is added to the message copies,
 * the attachment text is rebuilt and the loader hidden on the main thread, and the draft is
 * fetched again. On error, only the loader is hidden, and an error dialog may be shown.
 */
package com.ixrivik.android.fragment.dialogs

import android.os.Handler
import android.os.Looper
import android.view.View
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.apicall.ApiCallback
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.TAG
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.activity
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.createSpannableTextForAttachments
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.emailMessage
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.emailMessageOriginal
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.oid
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.refetchDraft
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.view
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.setVisibilityLoader
import com.ixrivik.restclient.RestResponse
import com.ixrivik.restclient.model.Attachment

class AttachmentUploadCallback(private val attachment: Attachment?) : ApiCallback<Attachment> {
    override fun onSuccess(uploadedAttachment: Attachment) {
        if (attachment != null) {
            // Add the attachment to the EmailMessage.Attachments List
            emailMessageOriginal.attachments.add(uploadedAttachment)
            // If emailMessage or its list is null, only emailMessageOriginal gains the attachment;
            // with a null constructor attachment neither list changes, yet the refresh and refetch
            // still run.
            emailMessage?.attachments?.add(uploadedAttachment)
        }
        // Posting to the main looper keeps view work on the UI thread whichever thread delivers
        // the callback.
        Handler(Looper.getMainLooper()).post {
            createSpannableTextForAttachments()
            setVisibilityLoader(View.GONE)
        }
        // Runs on the callback's own thread, outside the post; oid and view must already be set,
        // or the !! throws.
        refetchDraft(oid!!, view!!)
    }

    override fun onError(restResponse: RestResponse?) {
        Handler(Looper.getMainLooper()).post {
            setVisibilityLoader(View.GONE)
            try {
                if (restResponse != null) {
                    val act=activity
                    if(act!=null)
                    // No dialog appears when restResponse or activity is null; any exception while
                    // building or showing it is caught and logged.
                    DialogError.newInstance(
                        act.getString(R.string.error_dialog_title_network_error),
                        restResponse.errorResponse.message
                    ).show(act)
                }
            } catch (e: Exception) {
                FL.e(TAG, "Error trying to show no network issue:" + e.message)
            }
        }
    }
}
