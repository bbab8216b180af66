/*
 * Handles the OK press on a dialog that confirms sending a chat attachment from an
 * AddressableCommunicationFragment. When the version preferences report chat concept support, it
 * reloads the size limit from capability preferences, uploads the file through FileUploader into
 * the current chat session, and on success sends a message that carries the server's Attachment.
 * Otherwise it sends the locally held attachment at once. On both paths a file whose size is not
 * below the limit only gets a toast. Size and limit live in shared Ref.IntRef cells, so a limit
 * written here is also seen by whoever created the listener.
 */
package com.ixrivik.android.fragment

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.apicall.ApiCallback
import com.ixrivik.android.apicall.FileUploader
import com.ixrivik.android.fragment.dialogs.DialogError
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.restclient.RestResponse
import com.ixrivik.restclient.model.Attachment
import com.ixrivik.restclient.model.ChatAttachment
import kotlin.jvm.internal.Ref

/**
 * sizeMB must be set before OK is pressed; maxSize is overwritten only on the chat-concept path
 * and is otherwise read as the creator left it.
 */
class AttachmentOkClickListener(
    private val maxSize: Ref.IntRef,
    private val sizeMB: Ref.IntRef,
    private val fragment: AddressableCommunicationFragment,
    private val chatAttachment: ChatAttachment
) : DialogOkCancel.DialogOkClickListener {
    override fun onDialogOkClick(text: String) {
        if (fragment.versionPrefs.isChatConceptSupported) {
            // The refreshed limit is used for the comparison and is also the number shown in the
            // toast below.
            maxSize.element = fragment.capabilityPrefs.maxAttachmentSize
            // The check is strict: with a limit of 10, sizeMB 9 is sent while sizeMB 10 shows the
            // toast.
            if (sizeMB.element < maxSize.element) {
                val handler = fragment.chatConceptHandler
                // Without a chat concept handler or a session oid there is nowhere to upload to,
                // so the click ends silently, with no toast and no indicator.
                if (null == handler) {
                    return
                }
                val oid = handler.chatSessionGlobal?.oid
                if (null == oid) {
                    return
                }
                // The uploading indicator is shown before the upload starts, and both callbacks
                // hide it again.
                val view =
                    fragment.requireView().findViewById<View>(R.id.uploadingFile) as ConstraintLayout?
                view?.visibility = View.VISIBLE
                val context = fragment.activity as Context
                val localAttachment = chatAttachment.attachment
                val mimeType = chatAttachment.attachment.mimeType
                FileUploader.uploadFileChatConcept(context,
                    oid, localAttachment,
                    mimeType ?: "text/plain",
                    object : ApiCallback<Attachment> {
                        override fun onSuccess(attachment: Attachment) {
                            // View changes are posted to the main looper, and fragment.view is
                            // read null-safely because the fragment may no longer have a view when
                            // the callback runs.
                            Handler(Looper.getMainLooper()).post(Runnable {
                                val view =
                                    fragment.view
                                        ?.findViewById<View>(R.id.uploadingFile) as ConstraintLayout?
                                view?.visibility = View.GONE
                                val progressBar =
                                    fragment.view
                                        ?.findViewById<View>(R.id.chatAttachmentProgress) as ProgressBar?
                                progressBar?.visibility = View.VISIBLE
                            })
                            // An empty caption falls back to the uploaded attachment's commonName.
                            var message = text
                            if (text.isEmpty()) {
                                message = attachment.commonName
                            }
                            // Called straight from the callback rather than inside the posted
                            // Runnable, and it sends the Attachment returned by the upload, not
                            // the local one.
                            fragment.chatHandler.sendChatMessage(
                                context,
                                message,
                                attachment,
                                fragment.repliedCommunication,
                                fragment
                            )
                        }

                        override fun onError(response: RestResponse?) {
                            Handler(Looper.getMainLooper()).post(Runnable {
                                val view =
                                    fragment.view
                                        ?.findViewById<View>(R.id.uploadingFile) as ConstraintLayout?
                                view?.visibility = View.GONE
                                try {
                                    // With a null response there is no message to show, so only
                                    // the indicator is hidden.
                                    if (null != response) {
                                        val title =
                                            fragment.getString(R.string.error_dialog_title_network_error)
                                        val errorDialog = DialogError.newInstance(
                                            title, response.errorResponse.message
                                        )
                                        errorDialog.show(fragment.requireActivity())
                                    }
                                } catch (e: Exception) {
                                    FL.e(
                                        fragment.TAG,
                                        "Error trying to show no network issue:" + e.message
                                    )
                                }
                            })
                        }
                    }, DialogFullScreenEmailComposer.prefs)
            } else {
                // Rejected files get only this toast; no upload or message is attempted.
                Toast.makeText(
                    fragment.activity,
                    fragment.getString(R.string.file_size_error, maxSize.element),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            // Without chat concept support nothing is uploaded: the local attachment goes to
            // sendChatMessage directly, compared against maxSize as supplied by the creator.
            if (sizeMB.element < maxSize.element) {
                val progressBar =
                    fragment.requireView().findViewById<View>(R.id.chatAttachmentProgress) as ProgressBar?
                progressBar?.visibility = View.VISIBLE
                // As on the upload path, an empty caption falls back to the attachment's
                // commonName.
                var message = text
                if (text.isEmpty()) {
                    message = chatAttachment.attachment.commonName
                }
                fragment.chatHandler.sendChatMessage(
                    fragment.activity as Context,
                    message,
                    chatAttachment.attachment,
                    fragment.repliedCommunication,
                    fragment
                )
            } else {
                Toast.makeText(
                    fragment.activity,
                    fragment.getString(R.string.file_size_error, maxSize.element),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Only the variant that receives the caption text leads to a send.
     */
    override fun onDialogOkClick() {
        //do nothing
    }
}
