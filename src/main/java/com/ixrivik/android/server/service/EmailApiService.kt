/*
 * Wraps the email REST interface in RxJava calls that run on the IO scheduler and turns each
 * server draft record into a Communication through CommunicationApiUtil. Drafts can be listed,
 * fetched, created plainly or as a reply, reply-all or forward, patched, removed and sent.
 * patchDraft compares the edited message with its original and sends one patch document of
 * replace, add and remove operations. OpenImage fetches an attachment, writes its decoded bytes to
 * a temp file kept in DialogFullScreenEmailViewer's static field and opens it through a
 * FileProvider URI. Callers pick their own observe scheduler for every stream except OpenImage.
 */
package com.ixrivik.android.server.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.FileProvider
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailViewer
import com.ixrivik.android.server.BaseApiService
import com.ixrivik.android.server.api.IEmailApiService
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.util.CommunicationApiUtil
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.storage.LogFile
import com.ixrivik.restclient.json.PatchDocument
import com.ixrivik.restclient.json.PatchDocumentBuilder
import com.ixrivik.restclient.model.Addressee
import com.ixrivik.restclient.model.Attachment
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.model.EmailMessage
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils

/**
 * The constructor is internal, so only code in the same module can build the service around a
 * given IEmailApiService.
 */
class EmailApiService internal constructor(
    private val api: IEmailApiService
) : BaseApiService() {

    /**
     * A null data field yields an empty list rather than an error; otherwise each draft's
     * communicationItem is converted and collected back in server order.
     */
    fun getDraftsList(): Single<List<Communication>> {
        return api.getDraftsList()
            .subscribeOn(Schedulers.io())
            .map { response ->
                response.data.orEmpty()
            }
            .flattenAsObservable { data ->
                data.toList()
            }
            .map { draft ->
                CommunicationApiUtil.convertToCommunication(draft.communicationItem)
            }
            .toList()
    }

    fun getDraftFull(oid: String): Single<Communication> {
        return api.getDraft(oid)
            .subscribeOn(Schedulers.io())
            .map { draft ->
                CommunicationApiUtil.convertToCommunication(draft.communicationItem)
            }
    }

    /**
     * Like sendEmail, this only moves the call onto Schedulers.io(), so completion and errors
     * arrive off the main thread.
     */
    fun removeDraft(addressableOid: String): Completable {
        return api.removeDraft(addressableOid)
            .subscribeOn(Schedulers.io())
    }

    fun addDraft(emailMessage: EmailMessage): Single<Communication> {
        return api.createDraft(emailMessage)
            .subscribeOn(Schedulers.io())
            .map { draft ->
                CommunicationApiUtil.convertToCommunication(draft.communicationItem)
            }
    }

    fun sendEmail(addressableOid: String): Completable {
        return api.sendEmail(addressableOid)
            .subscribeOn(Schedulers.io())
    }

    /**
     * Reply, ReplyAll and Forward build the draft from the message identified by oid; any other
     * type falls back to a plain createDraft and ignores oid.
     */
    fun replyOrForwardDraft(type: DialogFullScreenEmailComposer.Companion.EmailType, oid: String, emailMessage: EmailMessage): Single<Communication> {
        var replyDraftSingle = api.createDraft(emailMessage)
        when (type) {
            DialogFullScreenEmailComposer.Companion.EmailType.Reply -> replyDraftSingle = api.replyDraft(oid, emailMessage)
            DialogFullScreenEmailComposer.Companion.EmailType.ReplyAll -> replyDraftSingle = api.replyAllDraft(oid, emailMessage)
            DialogFullScreenEmailComposer.Companion.EmailType.Forward -> replyDraftSingle = api.forwardDraft(oid, emailMessage)
            else -> {}
        }
        return replyDraftSingle
            .subscribeOn(Schedulers.io())
            .map { draft ->
                CommunicationApiUtil.convertToCommunication(draft.communicationItem)
            }
    }


    /**
     * Sends only what changed. The original's subject, participants and attachments must be
     * non-null, or the !! operators throw NullPointerException. Example: subject "A" edited to
     * "B", plus one attachment dropped, gives REPLACE /subject "B" followed by the builder's
     * remove for that attachment.
     */
    fun patchDraft(emailMessage: EmailMessage, emailMessageOriginal: EmailMessage, communicationOid: String): Completable {
        val alPatchOperation = arrayListOf<PatchDocument.PatchOperation>()
        val patchDocumentBuilder = PatchDocumentBuilder()

        // A null new subject means no subject change; equal text also produces no operation.
        if (emailMessage.subject != null &&
            !emailMessageOriginal.subject!!.contentEquals(emailMessage.subject)
        ) {
            alPatchOperation.add(PatchDocument.PatchOperation(PatchDocument.PatchOperator.REPLACE, "/subject", emailMessage.subject))
        }
        // Contents are replaced when the original had none or the text differs.
        if (emailMessage.contents != null && (emailMessageOriginal.contents == null ||
                    !emailMessageOriginal.contents.content.contentEquals(emailMessage.contents.content))) {
            alPatchOperation.add(PatchDocument.PatchOperation(PatchDocument.PatchOperator.REPLACE, "/contents", emailMessage.contents!!.content))
        }
        // Both helpers add their operations to the builder, not to alPatchOperation directly.
        setParticipants(emailMessage, patchDocumentBuilder, alPatchOperation, emailMessageOriginal.participants!!)
        checkAndRemoveAttachmentsIfNeeded(emailMessage, emailMessageOriginal.attachments!!, patchDocumentBuilder, alPatchOperation)
        // Builder operations are appended after the replace operations, so subject and contents
        // changes come first in the patch.
        alPatchOperation.addAll(patchDocumentBuilder.build().operations)
        return api.partchDraft(communicationOid,
            PatchDocument(alPatchOperation)
        )
            .subscribeOn(Schedulers.io())
    }

    /**
     * Attachments with an oid count as kept; those without one are skipped here. Example:
     * originals [a1, a2] and message [a1, new] give a single remove for a2.
     */
    private fun checkAndRemoveAttachmentsIfNeeded(emailMessage: EmailMessage, origAttachments: List<Attachment>,
                                                  patchDocumentBuilder: PatchDocumentBuilder, alPatchOperation: ArrayList<PatchDocument.PatchOperation> ) {

        var ids = arrayListOf<String>()

        emailMessage.attachments.forEach { item ->
            if (item.oid != null) {
                ids.add(item.oid)
            }
        }

        // Original attachments no longer present in the message get removed
        origAttachments?.forEach { attachment ->
            if (!ids.contains(attachment.oid)) {
                // Each remove goes into the builder, in the order the originals are listed.
                patchDocumentBuilder.remove("attachments", attachment.oid)
            }
        }
    }

    /**
     * Diffs participants by oid. A rtFrom participant is never added or removed. Example:
     * originals [from o1, to o2] and message [from o1, to x@ with no oid] add x@ and remove o2.
     */
    private fun setParticipants(
        emailMessage: EmailMessage,
        patchDocumentBuilder: PatchDocumentBuilder,
        alPatchOperation: ArrayList<PatchDocument.PatchOperation>,
        origParticipants: List<Addressee>
    ) {
        var ids = arrayListOf<String>()
        // The static flag is reset on every call, so afterwards it only reflects whether this
        // patch added someone.
        DialogFullScreenEmailComposer.addedParticipant = false
        emailMessage.participants.forEach { item ->
            Log.i("TAg", "DRAFT getPatchDocument participants: ${item.oid} .  ${item.address} / ${item.role}")
            // An entry with an oid is treated as an existing participant that stays; only entries
            // without one can be added.
            if (item.oid != null) {
                ids.add(item.oid)
            }
            else if (item.role != Addressee.AddresseeRole.rtFrom && !origParticipants.contains(item)) {
                // Participants without an oid are new and get added
                val builder = patchDocumentBuilder.withNew("participants")
                // Each new participant gets its own entry under participants, holding just its
                // address and role.
                builder.set("address", item.address)
                builder.set("role", item.role)
                Log.i("VALUE", "Value patchDocumentBuilder: $builder")
                DialogFullScreenEmailComposer.addedParticipant = true
            }
        }

        // Only originals with an oid can be removed, because the remove operation addresses them
        // by that oid.
        origParticipants?.forEach { p ->
            if (p.oid != null && !ids.contains(p.oid) && p.role != Addressee.AddresseeRole.rtFrom) {
                patchDocumentBuilder.remove("participants", p.oid)
            }
        }
    }

    /**
     * The server attachment record is converted with CommunicationApiUtil, so contentsB64String
     * and commonName come from that conversion.
     */
    fun getAttachment(oid: String): Single<Attachment> {
        return api.getAttachment(oid)
            .subscribeOn(Schedulers.io())
            .map { response -> CommunicationApiUtil.convertToAttachment(response.attachment) }
    }


    /**
     * Shows the progress bar and fetches the attachment. It hides the bar on success or error,
     * then opens the file in an external viewer on the main thread.
     */
    fun OpenImage(
        activity: Context,
        oid: String,
        progress: ProgressBar?
    ) {
        try {
            progress?.visibility = View.VISIBLE
            val compositeDisposable = CompositeDisposable()
            compositeDisposable.add(getAttachment(oid)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    { response ->
                        progress?.visibility = View.GONE
                        // Failures while decoding, writing or launching are only logged here; the
                        // toast below is never shown for them.
                        try {
                            FL.i("DialogFullScreenEmailViewer", "Attachment is: $response")
                            // NO_WRAP decodes a Base64 string that has no line breaks.
                            val byteArray = Base64.decode(response.contentsB64String, Base64.NO_WRAP)
                            // The extension from commonName is passed on so the temp file carries
                            // it.
                            val extention = FilenameUtils.getExtension(response.commonName)
                            // Kept in a static field so DialogFullScreenEmailViewer can reach the
                            // same file later.
                            DialogFullScreenEmailViewer.fileTemporary = LogFile.getTempFile(activity, extention)
                            // If no temp file could be obtained, nothing is written or launched.
                            if (DialogFullScreenEmailViewer.fileTemporary != null) {
                                if (!DialogFullScreenEmailViewer.fileTemporary!!.exists()) {
                                    DialogFullScreenEmailViewer.fileTemporary?.createNewFile()
                                }
                                FileUtils.writeByteArrayToFile(DialogFullScreenEmailViewer.fileTemporary, byteArray)
                                val myIntent = Intent(android.content.Intent.ACTION_VIEW)
                                // Without this flag, the receiving app could not read the content
                                // URI produced by FileProvider.
                                myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                // getUriForFile throws IllegalArgumentException if this authority
                                // is not a configured FileProvider or the file lies outside its
                                // paths; the inner catch logs that.
                                val file_uri = FileProvider.getUriForFile(
                                    activity,
                                    "com.ixrivik.android.ixrivik.file.provider",
                                    DialogFullScreenEmailViewer.fileTemporary!!
                                )
                                // The MIME type is looked up from a plain file URI, while the
                                // intent itself carries the content URI.
                                var mime = activity.getContentResolver()
                                    ?.getType(Uri.fromFile(DialogFullScreenEmailViewer.fileTemporary))
                                myIntent.setDataAndType(file_uri, mime)
                                // If no app handles the intent, ActivityNotFoundException is
                                // caught by the inner catch and only logged.
                                activity.startActivity(myIntent)
                            }
                        } catch (e: Exception) {
                            FL.e(
                                "DialogFullScreenEmailViewer",
                                "Error trying to view image: " + e.message
                            )
                        }

                    },
                    { throwable ->
                        progress?.visibility = View.GONE
                        // Network or server errors from getAttachment are logged through
                        // asRetrofitException.
                        FL.e(
                            "DialogFullScreenEmailViewer",
                            "Attachment is: " + throwable.asRetrofitException().toString()
                        )
                    })
            )

        } catch (e: Exception) {
            // This outer catch only covers setup before the asynchronous result arrives, such as
            // subscribing. Only this path shows the error toast.
            progress?.visibility = View.GONE
            FL.e("DialogFullScreenEmailViewer", "Email Composer Error trying to open file: " + e.message)
            Toast.makeText(
                activity,
                activity.getString(R.string.error_file),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
