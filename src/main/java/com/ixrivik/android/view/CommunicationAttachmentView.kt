/*
 * Shows the first attachment of a communication in an inflated layout, either as a thumbnail or as
 * its full content. The full content is taken from the attachment itself, then from local storage,
 * and otherwise fetched through the email API service, with results handled on the main thread.
 * Outcomes go to a caller-supplied listener. That listener must be set through showFirstAttachment
 * or showFirstAttachmentPreview before any load or click path runs, because later callbacks
 * dereference it with !!.
 */
package com.ixrivik.android.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ixrivik.android.R
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.EmailApiService
import com.ixrivik.android.util.conversion.BitmapConverter
import com.ixrivik.android.util.storage.IxrivikFile
import com.ixrivik.restclient.model.Attachment
import com.ixrivik.restclient.model.Communication
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CommunicationAttachmentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs), KoinComponent {

    val emailApiService: EmailApiService by inject()
    protected val compositeDisposable = CompositeDisposable()
    /**
     * Pixel size read once in init from the attachment_preview_size dimension, and passed as the
     * size bound when decoding preview bitmaps.
     */
    private val MAX_BITMAP_PREVIEW_SIZE: Int
    private var attachmentListener: AttachmentListener? = null
    /**
     * Looked up on every access, so it only resolves after init has inflated the layout into this
     * view.
     */
    private val attachmentPreview: ImageView get() = findViewById(R.id.attachmentPreview)
    private val attachmentProgress: View get() = findViewById(R.id.attachmentProgress)

    interface AttachmentListener {
        fun onAttachmentLoaded(attachment: Attachment)
        fun onAttachmentPreviewShown()
        fun openAttachment(attachment: Attachment)
        fun onAttachmentLoadingError(retrofitException: RetrofitException?, errorMessage: String?)
    }


    init {
        MAX_BITMAP_PREVIEW_SIZE = context.resources.getDimensionPixelSize(R.dimen.attachment_preview_size)
        inflate(context, R.layout.communication_attachment, this)
    }

    fun showFirstAttachment(communication: Communication, attachmentListener: AttachmentListener) {
        this.attachmentListener = attachmentListener
        // Needs at least one attachment; an empty list throws here, since this path has no size
        // check.
        val attachment = communication.attachments[0]
        if (attachment.isAttachmentLoaded) {
            onFullAttachmentLoaded(attachment)
            return
        }
        // tries to restore the attachment from the storage
        val ixrivikFileContents = IxrivikFile(context, attachment).ixrivikFileContents
        if (ixrivikFileContents.isNotEmpty()) {
            // Stored contents are copied in as the Base64 string, then isAttachmentLoaded is
            // checked again before they are trusted.
            attachment.contentsB64String = ixrivikFileContents
            if (attachment.isAttachmentLoaded) {
                onFullAttachmentLoaded(attachment)
                return
            }
        }
        // not available locally - loading from server
        retrieveFullAttachmentAndShow(attachment, false)
    }

    fun showFirstAttachmentPreview(communication: Communication, attachmentListener: AttachmentListener) {
        this.attachmentListener = attachmentListener
        // try to show the thumbnail if available
        if (communication.attachments.size > 0) {
            val attachment = communication.attachments[0]
            if (attachment.thumbnailB64String != null) {
                // Passing true makes a later tap fetch the full attachment instead of opening this
                // one.
                showAttachmentPreview(attachment, true)
            }
        }
    }

    /**
     * Retrieves an attachment for previous listed ID. Once attachment is loaded, it will be displayed.
     */
    private fun retrieveFullAttachmentAndShow(shortAttachmentInfo: Attachment, thumbnail: Boolean) {
        // The progress indicator and the view become visible before the request starts.
        showLoading()
        val oid = shortAttachmentInfo.oid

        compositeDisposable.add(emailApiService.getAttachment(oid)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onFullAttachmentLoaded(it)
                // True only when the fetch came from tapping a thumbnail, so after display the
                // listener is also asked to open the attachment.
                if (thumbnail) {
                    attachmentListener!!.openAttachment(it)
                }
            }, {
                attachmentListener!!
                    .onAttachmentLoadingError(it.asRetrofitException(), context.getString(R.string.error_message_load_attachment))
                // On failure the whole view is hidden after the listener gets the error.
                showLoadingFinished(View.GONE)
            }))
    }

    /**
     * Called once the full attachment (including binary content) is available.
     */
    private fun onFullAttachmentLoaded(attachment: Attachment) {
        // The listener hears about the loaded attachment before this view decides how to show it.
        attachmentListener!!.onAttachmentLoaded(attachment)
        showAttachment(attachment)
    }

    private fun showAttachment(firstAttachment: Attachment) {
        // Images stay visible with a full preview, recordings hide the view, and any other type is
        // handed to the listener to open while the view hides.
        if (firstAttachment.isImage) {
            showAttachmentPreview(firstAttachment, false)
            showLoadingFinished(View.VISIBLE)
        } else if (firstAttachment.isRecording) {
            // custom handling of voice recordings
            showLoadingFinished(View.GONE)
        } else {
            attachmentListener!!.openAttachment(firstAttachment)
            showLoadingFinished(View.GONE)
        }
    }

    private fun showAttachmentPreview(attachment: Attachment, thumbnail: Boolean) {
        attachmentPreview.setImageBitmap(attachmentToBitmapForPreview(attachment, thumbnail))
        // The tap behaviour is fixed by the thumbnail flag captured at the time the preview is
        // set.
        attachmentPreview.setOnClickListener(object : OnClickListener { // load and show full bitmap
            override fun onClick(view: View) {
                if (thumbnail) {
                    retrieveFullAttachmentAndShow(attachment, true)
                } else {
                    attachmentListener!!.openAttachment(attachment)
                }
            }
        })
        attachmentPreview.visibility = View.VISIBLE
        attachmentListener!!.onAttachmentPreviewShown()
        showLoadingFinished(View.VISIBLE)
    }

    private fun attachmentToBitmapForPreview(attachment: Attachment, thumbnail: Boolean): Bitmap? {
        val byteArray = IxrivikFile.getByteArray(attachment, thumbnail)
        // The result may be null, in which case setImageBitmap clears the preview image.
        return BitmapConverter.convertToBitmap(byteArray, MAX_BITMAP_PREVIEW_SIZE, 0)
    }

    fun showLoading() {
        attachmentProgress.visibility = View.VISIBLE
        this.visibility = View.VISIBLE
    }

    /**
     * The progress indicator is always hidden, and the caller picks whether the whole view ends
     * VISIBLE or GONE.
     */
    fun showLoadingFinished(thisVisibility: Int) {
        attachmentProgress.visibility = View.GONE
        this.visibility = thisVisibility
    }


    /**
     * Unlike showLoadingFinished, this also hides the preview. It neither disposes pending
     * requests nor clears the listener.
     */
    fun reset() {
        attachmentPreview.visibility = View.GONE
        attachmentProgress.visibility = View.GONE
        this.visibility = View.GONE
    }


}
