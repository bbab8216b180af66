/*
 * Makes one attachment's name in the composer clickable and draws it in the link colour. A tap
 * logs analytics and opens a three-button dialog offering delete or view. Delete removes the
 * attachment from the shared list, rebuilds the attachment text and asks the composer to update
 * the draft on the server. View opens the first matching attachment by its oid.
 */
package com.ixrivik.android.fragment.dialogs

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ProgressBar
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.TransferLineCallback
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.restclient.model.Attachment

class AttachmentClickableSpan(val attachments: MutableList<Attachment>, val commonName: String) : ClickableSpan() {
    override fun onClick(v: View) {
        attachmentWasPressed()
    }

    private fun attachmentWasPressed() {
        // Attachments are matched by commonName. first() throws if no attachment has this name,
        // and when names repeat only the first match is deleted or opened.
        val filteredAttachments = attachments.filter {
            it.commonName!!.contentEquals(
                commonName
            )
        }
        DialogFullScreenEmailComposer.ixrivikAnalytics.logEvent(AnalyticsEvent.SHOW_ATTACHMENT_ACTIONS)
        Dialog3Buttons.newInstance(DialogFullScreenEmailComposer.activity!!, DialogFullScreenEmailComposer.res.getString(R.string.attachment),
                commonName, DialogFullScreenEmailComposer.res.getString(R.string.delete),
                DialogFullScreenEmailComposer.res.getString(R.string.view), null, object: TransferLineCallback {
            override fun onValueChosen(which: Int) {
                if (which == Dialog3Buttons.BUTTON1) {
                    DialogFullScreenEmailComposer.ixrivikAnalytics.logEvent(AnalyticsEvent.DELETE_EMAIL_ATTACHMENT)
                    // The removal has to happen before the spannable text is rebuilt, or the
                    // rebuilt text would still list the deleted attachment.
                    attachments.remove(filteredAttachments.first())
                    DialogFullScreenEmailComposer.createSpannableTextForAttachments()
                    DialogFullScreenEmailComposer.WillUpdateDraftOnServer(true)
                } else if (which == Dialog3Buttons.BUTTON2) {
                    DialogFullScreenEmailComposer.ixrivikAnalytics.logEvent(AnalyticsEvent.SHOW_IMAGE_ATTACHMENT)
                    DialogFullScreenEmailComposer.emailApiService.OpenImage(DialogFullScreenEmailComposer.activity!!,
                        filteredAttachments.first().oid!!, DialogFullScreenEmailComposer.view?.findViewById<ProgressBar>(R.id.pbSendEmail))
                }
            }
        })
    }

    /**
     * Only the colour is set, so the underline that ClickableSpan draws by default is not applied.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.color = DialogFullScreenEmailComposer.activity!!.getResources().getColor(R.color.link, DialogFullScreenEmailComposer.activity?.theme)
    }
}
