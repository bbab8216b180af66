/*
 * Shows one email in a full-screen dialog, with all logic in the companion object. newInstance
 * builds and shows the dialog, fills its views from the given Communication and wires the click
 * handlers. It then fetches the communication again by oid and refills the views with the
 * response. Communication, activity, view and the disposables are companion fields shared by every
 * instance, so each newInstance call replaces what earlier handlers and setEmailDetails read.
 * Attachment names become underlined links that ask for confirmation before the email service
 * opens the attachment.
 */
package com.ixrivik.android.fragment.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.enums.IxrivikSearchType
import com.ixrivik.android.interfaces.ActivityToFragmentCommunicationCallback
import com.ixrivik.android.interfaces.TransferLineCallback
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.CommunicationApiService
import com.ixrivik.android.server.service.EmailApiService
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.view.AvatarWithStatusIcon
import com.ixrivik.restclient.model.Addressee
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.util.DateFormatter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Full-screen dialog that shows a single email.
 */
open class DialogFullScreenEmailViewer(context: Context, themeResId: Int) :
    Dialog(context, themeResId) {

    /**
     * The companion is a KoinComponent, so each `by inject()` property is looked up through Koin
     * the first time it is read.
     */
    companion object: KoinComponent  {
        val ixrivikAnalytics: IxrivikAnalytics by inject()
        val capabilityPrefs: CapabilityPrefs by inject()
        val communicationApiService: CommunicationApiService
                by inject()
        val emailApiService: EmailApiService
                by inject()

        /**
         * Holds the communication last passed in or fetched. The attachment builder reads it, and
         * the fetch callback compares against it to skip stale responses.
         */
        var communication: Communication? = null
        var fileTemporary: File? = null
        /**
         * Set in newInstance. The helpers below dereference view with !!, so they must run only
         * after newInstance has assigned it.
         */
        private var activity: FragmentActivity? = null
        private var view: View? = null
        /**
         * Collects the fetch subscription from each newInstance call.
         */
        protected val compositeDisposable = CompositeDisposable()

        /**
         * The layout is inflated with a null parent, which the suppression covers.
         */
        @SuppressLint("InflateParams")
        fun newInstance(context: FragmentActivity,
                        communication: Communication
        ): DialogFullScreenEmailViewer {

            // The same style is used as the dialog theme and, below, as the window animation.
            val dialog = DialogFullScreenEmailViewer(context, R.style.DialogAnimation)
            // Must come before setContentView, because Android rejects window features requested
            // after content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation
            this.activity = context
            // Assigned before setEmailDetails runs, because the attachment text is built from this
            // field and not from the parameter.
            this.communication = communication

            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.dialog_fullscreen_email_viewer, null)
            dialog.setContentView(view)
            ixrivikAnalytics.logEvent(AnalyticsEvent.VIEW_EMAIL)
            // Must be set before setEmailDetails and onClickListeners, which both read view with
            // !!.
            this.view = view
            setEmailDetails(communication)

            onClickListeners(dialog, communication)
            // The dialog shows the passed-in data at once. The fetched data replaces it later on
            // the main thread.
            dialog.show()

            // Runs on every dismissal, whether from cancel, the user-details callback or the
            // system.
            dialog.setOnDismissListener {
                ixrivikAnalytics.logEvent(AnalyticsEvent.TOUCHED_DISMISS_BUTTON)
            }

            // if there's no email module then disable the replies button
            if(!(capabilityPrefs.emailEnabledForIxrivik &&
                IxrivikSearchType.EMAIL.isAvailable(capabilityPrefs))) {
                // The reply button is hidden unless email is enabled for Ixrivik and the EMAIL
                // search type is available, as the command bar's e-mail icon.
                dialog.findViewById<ImageView>(R.id.reply).visibility = View.GONE
            }

            // The oid check in the success branch drops a response if a later newInstance has
            // switched communication to a different email, so its views are not overwritten.
            // Errors are only logged, and the dialog keeps the data it already shows.
            val disposable = communicationApiService.getCommunication(communication.oid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        if (this.communication?.oid == communication.oid) {
                            this.communication = response
                            setEmailDetails(response)
                        }
                    }, { throwable ->
                        FL.i("DialogFullScreenEmailViewer",
                                "DraftLoader Response Error: " + throwable.asRetrofitException().toString())
                    })

            compositeDisposable.add(disposable)

            return dialog
        }

        /**
         * Writes subject, summary body, avatar, the To line, the sender's name and the time into
         * the shared view. Only rtTo addressees go into the To line, and entries with a null role
         * are skipped. For example, To addressees a@x and b@x give the to_dots string followed by
         * " a@x, b@x". With no To addressee, `to` stays null and the TextView is cleared.
         */
        private fun setEmailDetails(communication: Communication) {
            view!!.findViewById<TextView>(R.id.subject).text = communication.subject
            view!!.findViewById<TextView>(R.id.emailBody).text = communication.contentSummary
            if(communication.fromParticipant != null) {
                view!!.findViewById<AvatarWithStatusIcon>(R.id.avatar).
                    setAvatar(communication.fromParticipant!!.addressable)
            }

            var to: String? = null
            for(addresssee in communication.participants) {
                if(addresssee.role == null)
                    continue

                when(addresssee.role) {
                    Addressee.AddresseeRole.rtTo -> {
                        if(to == null) {
                            to = activity?.resources?.getString(R.string.to_dots) + " " + addresssee.address
                        } else {
                            to += ", " + addresssee.address
                        }
                    }

                    else -> {
                        // ignore cc, bcc
                    }
                }
            }
            view!!.findViewById<TextView>(R.id.to).text = to
            view!!.findViewById<TextView>(R.id.from).text = communication.fromParticipant?.commonName
            // Only the hour and minute are shown, not the day.
            view!!.findViewById<TextView>(R.id.time).text = DateFormatter.format(communication.date, "HH:mm")

            // Rebuilds the attachment links from the companion's communication, which callers set
            // before calling this method.
            createSpannableTextForAttachments()
        }

        /**
         * Attaches handlers to the current shared view. The communication parameter is captured,
         * while activity is read again at each click.
         */
        private fun onClickListeners(dialog: DialogFullScreenEmailViewer, communication: Communication) {

            // Passed to the user-details dialog. Any data it sends back closes this viewer.
            val callback = object: ActivityToFragmentCommunicationCallback {
                override fun sendData(value: String) {

                    dialog.dismiss()
                }
            }

            view!!.findViewById<ImageView>(R.id.cancel).setOnClickListener {
                dialog.dismiss()
            }

            view!!.findViewById<TextView>(R.id.to).setOnClickListener {
                // Opens details for the first entry of toParticipants only.
                DialogUserDetailsViewer.newInstance(activity!!, communication.toParticipants[0], callback)
            }

            view!!.findViewById<TextView>(R.id.from).setOnClickListener {
                communication.fromParticipant?.let { DialogUserDetailsViewer.newInstance(activity!!, it, callback) }
            }

            view!!.findViewById<ImageView>(R.id.reply).setOnClickListener {
                ixrivikAnalytics.logEvent(AnalyticsEvent.ACTION_BUTTON_TOUCHED)
                // Offers reply, reply all and forward. BUTTON1, BUTTON2 and BUTTON3 map to those
                // composer modes, and any other value does nothing.
                Dialog4Buttons.newInstance(activity!!,
                        activity!!.getString(R.string.choose_action),
                        "", activity!!.getString(R.string.reply),
                        activity!!.getString(R.string.reply_all),
                        activity!!.getString(R.string.forward), object: TransferLineCallback {
                    override fun onValueChosen(which: Int) {

                        if (which == Dialog4Buttons.BUTTON1) {
                            DialogFullScreenEmailComposer.newInstance(activity!!, null, null,
                                    communication, DialogFullScreenEmailComposer.Companion.EmailType.Reply)
                        } else if (which == Dialog4Buttons.BUTTON2) {
                            DialogFullScreenEmailComposer.newInstance(activity!!, null, null,
                                    communication, DialogFullScreenEmailComposer.Companion.EmailType.ReplyAll)
                        } else if (which == Dialog4Buttons.BUTTON3) {
                            DialogFullScreenEmailComposer.newInstance(activity!!, null, null,
                                    communication, DialogFullScreenEmailComposer.Companion.EmailType.Forward)
                        }
                    }
                })
            }
        }

        /**
         * Shows the attachment names as one text with a link per name, or hides the view when the
         * list is null or empty. For example, a.pdf and b.png give "a.pdf , b.png , ", with spans
         * over the first 5 and the next 5 characters of the names.
         */
        private fun createSpannableTextForAttachments() {

            val clickableAttachments = communication?.attachments

            if(clickableAttachments != null && clickableAttachments.size > 0) {
                view?.findViewById<TextView>(R.id.attachment)?.visibility = View.VISIBLE

                // Join the attachment names into one text
                var attachmentsText = ""
                for (i in clickableAttachments) {
                    // Every name, including the last, is followed by " , ".
                    attachmentsText += i.commonName + " , "
                }

                // Create a Spannable String out of the text
                val spannableAttachments = SpannableString(attachmentsText)
                for (i in clickableAttachments) {
                    // Find the index of the attachment
                    val indexOfAttachment = spannableAttachments.indexOf(i.commonName)

                    // If we found it
                    if (indexOfAttachment != -1) {
                        // Set the underline
                        spannableAttachments.setSpan(UnderlineSpan(), indexOfAttachment,
                            indexOfAttachment + i.commonName.length, 0)

                        // Create a clickable span for each part
                        val clickableSpan = object : ClickableSpan() {

                            override fun onClick(widget: View) {
                                // Matches by name, and the first match's oid is the one opened.
                                val correctAttachment = clickableAttachments.filter { attachment ->
                                    attachment.commonName == i.commonName
                                }
                                // Ask before opening the attachment
                                DialogOkCancel.newInstance(activity!!.getString(R.string.attachment),
                                    i.commonName,
                                    activity!!.getString(R.string.view),
                                    activity!!.getString(R.string.close))
                                    .setOkClickListener(object: DialogOkCancel.DialogOkClickListener {
                                        override fun onDialogOkClick() {
                                            // Opens the attachment, passing the progress bar from
                                            // the shared view, which may be null.
                                            emailApiService.OpenImage(activity!!, correctAttachment.first().oid,
                                                view?.findViewById<ProgressBar>(R.id.search_progress))
                                        }
                                    }).show(activity)
                            }

                            // Color the text as a link
                            override fun updateDrawState(ds: TextPaint) {
                                // Gives link spans the app's link color, resolved with the
                                // activity's theme.
                                ds.color = activity!!.resources.getColor(R.color.link, activity?.theme)
                            }
                        }
                        // Covers the same range as the underline, so the underlined name is also
                        // the tap target.
                        spannableAttachments.setSpan(clickableSpan, indexOfAttachment,
                            indexOfAttachment + i.commonName.length, 0)
                    }
                }

                // Make the the TextView clickable
                view?.findViewById<TextView>(R.id.attachment)?.movementMethod = LinkMovementMethod.getInstance()

                // Set the text
                view?.findViewById<TextView>(R.id.attachment)?.text = spannableAttachments
            } else {
                // Hidden so no empty attachment row shows.
                view?.findViewById<TextView>(R.id.attachment)?.visibility = View.GONE
            }
        }
    }

}
