/*
 * Runs a full-screen email composer dialog whose state lives in the companion object, so each
 * showComposer call rewires the shared view, activity, draft id and message for one composer at a
 * time. Opening the dialog creates, loads or answers a draft on the server through
 * EmailApiService. Later edits reach that draft through patchDraft calls, which send the current
 * fields next to the emailMessageOriginal baseline. Those patches come from three places: a token
 * added to To, Cc or Bcc, a 30-second CountDownTimer, and the Send path. Typing in a recipient
 * field feeds a search bar whose input queries AddressableApiService, and a chosen result becomes
 * a token of the role held in addressType.
 */
package com.ixrivik.android.fragment.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bosphere.filelogger.FL
import com.tokenautocomplete.TokenCompleteTextView
import com.ixrivik.android.R
import com.ixrivik.android.apicall.FileUploader
import com.ixrivik.android.model.SearchBarInput
import com.ixrivik.android.model.SpecialIxrivikSearchReference
import com.ixrivik.android.model.IxrivikObjectReference
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.recycler.SearchResultContentAdapter
import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.server.service.EmailApiService
import com.ixrivik.android.timer.CallbackTimer
import com.ixrivik.android.util.ContactsCompletionView
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.Res
import com.ixrivik.android.util.SoftKeyboard
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.display.Animation
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.view.CommunicationParticipantsView
import com.ixrivik.android.view.IxrivikEditText
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.AddressableSearchReference
import com.ixrivik.restclient.model.Addressee
import com.ixrivik.restclient.model.Attachment
import com.ixrivik.restclient.model.Comment
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.model.EmailMessage
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.TelecomAddress
import com.ixrivik.restclient.model.UnknownAddressable
import com.ixrivik.restclient.model.X1Object

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.regex.Pattern

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Dialog subclass whose instance only forwards the back key; the view lookups, listeners and draft
 * operations are all reached through the companion object.
 */
class DialogFullScreenEmailComposer(context: Context, themeResId: Int) :
    Dialog(context, themeResId) {
    /**
     * Back is routed through handleBackPressed instead of the default cancel. An open search list
     * therefore closes first, and otherwise the Cancel button's click listener runs.
     */
    override fun onBackPressed() {
        handleBackPressed()
    }

    /**
     * Koin-injected services and all mutable composer state sit here and are shared by every
     * dialog opened from it. Opening another composer replaces the view, activity, oid and
     * emailMessage used by the earlier one.
     */
    companion object : KoinComponent {
        // Kind of email being composed
        enum class EmailType {
            None, Reply, ReplyAll, Forward
        }

        val prefs: IxrivikPreferences by inject()
        val ixrivikAnalytics: IxrivikAnalytics by inject()
        val me: Me by inject()
        val softKeyboard: SoftKeyboard by inject()
        val animation: Animation by inject()
        val emailApiService: EmailApiService by inject()
        val addressableApiService: AddressableApiService by inject()
        val res: Res by inject()

        val TAG = Log.getTag(DialogFullScreenEmailComposer::class.java.simpleName, Log.Cat.API)

        /**
         * Holds the text of the address search bar. KeyWatcher writes it on each keystroke, and
         * the search request, the special search entry and initSearchInput read it back.
         */
        val SEARCH_BAR_INPUT = SearchBarInput()
        /**
         * Delay in milliseconds handed to the CallbackTimer that is built together with
         * SearchInputTimerCallback.
         */
        private const val SEARCH_INPUT_TIMEOUT_MILLIS = 750
        /**
         * Backing list of the search results adapter. initViewsSearchList replaces it with a new
         * ArrayList, and onAddressablesLoaded refills that same list in place before notifying the
         * adapter.
         */
        var addressableSearchReferences: MutableList<IxrivikObjectReference>? = null

        /**
         * Opens a blank composer with no prefilled recipient and no draft id, which sends
         * showComposer down the new-draft branch.
         */
        fun newInstance(context: FragmentActivity): DialogFullScreenEmailComposer? {
            return newInstance(context, null, null)
        }
        /**
         * Sender of the draft. It is set from a loaded rtFrom participant or from a search pick
         * while addressType is rtFrom, and setParticipants puts it first in the participant list.
         */
        var fromAddressee: Addressee? = null
        fun newInstance(context: FragmentActivity, value: String?,
                        oid: String?,
                        comm: Communication?,
                        emailType: EmailType
                        ): DialogFullScreenEmailComposer? {
            // These values must be set before delegating, because showComposer reads
            // emailMessage and emailType. The three-argument overload resets them first.
            emailMessage = comm
            this.emailType = emailType
            return showComposer(context, value, oid)
        }

        /**
         * Clears any reply or forward context left from an earlier call, so showComposer takes
         * either the draft-id branch or the new-draft branch.
         */
        fun newInstance(context: FragmentActivity, value: String?, oid: String?): DialogFullScreenEmailComposer? {
            emailMessage = null
            emailType = EmailType.None
            return showComposer(context, value, oid)
        }

        /**
         * Builds and shows the dialog, then picks one of three draft paths: a reply or forward of
         * emailMessage, a reload of the draft named by oid, or a new draft built from the current
         * fields. Only the reload branch assigns this.oid here. While oid stays null, token
         * patches and autosave skip the server, and addAttachment and sendEmail hit their !! on
         * it.
         */
        private fun showComposer(context: FragmentActivity, value: String?, oid: String?): DialogFullScreenEmailComposer? {

            val dialog = DialogFullScreenEmailComposer(context, R.style.DialogAnimation)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation
            // The activity is kept for later keyboard, color and search-entry lookups that run
            // after this call returns.
            activity = context
            // Reset the sender, the draft id and the original-state baseline before any draft
            // loads. patchDraft receives this baseline next to the current message.
            fromAddressee = null
            this.oid = null
            // A fresh empty baseline, so any patch sent before a draft has loaded compares against
            // an empty EmailMessage rather than against the previous draft's state.
            emailMessageOriginal = EmailMessage("")
            // Removes the file held in DialogFullScreenEmailViewer.fileTemporary, if there is one,
            // before the new composer starts.
            deleteTemporaryFile()
            val inflater = context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val bottomSheet = inflater.inflate(R.layout.dialog_fullscreen_email_composer, null)
            searchBarView = bottomSheet.findViewById(R.id.search_bar)
            dialog.setContentView(bottomSheet)
            // view must be set before the listeners and the draft branches below, because
            // setTokenListeners, setDataInEmailMessage and the field updates find every field
            // through it.
            view = bottomSheet
            onClickListeners(bottomSheet, dialog, context)
            dialog.show()
            ixrivikAnalytics.logEvent(AnalyticsEvent.COMPOSE_EMAIL)
            // Logs one extra event for Forward and for Reply; ReplyAll and None log only
            // COMPOSE_EMAIL.
            when(emailType) {
                EmailType.Forward-> ixrivikAnalytics.logEvent(AnalyticsEvent.EMAIL_FORWARD_ACTION)
                EmailType.Reply-> ixrivikAnalytics.logEvent(AnalyticsEvent.EMAIL_REPLY_ACTION)
                else -> {
                }
            }
            dialogShown = dialog
            // A prefilled address becomes a To token. Token listeners are already attached at this
            // point, and tokenListener patches the draft only when oid is set.
            if (value != null)
                view?.findViewById<ContactsCompletionView>(R.id.toET)?.addObjectAsync(Addressee(Addressee.AddresseeRole.rtTo,value,null) )
            if(emailMessage != null)
            {
                // The reply or forward request carries a message that holds only the original's
                // attachments. Subject, body and participants are not set on it.
                val message = EmailMessage("")
                message.attachments.addAll(emailMessage!!.attachments)
                compositeDisposable.add(emailApiService.replyOrForwardDraft(emailType,emailMessage!!.oid,message,)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(DraftReplyOrForwardConsumer(bottomSheet, context), DraftReplyOrForwardErrorLogger))
            }
            else
            {
                if(oid != null) {
                    this.oid = oid
                    refetchDraft(oid, bottomSheet)
                }
                else
                {
                    // With no draft id, a new draft is created from whatever the fields currently
                    // hold.
                    val message = setDataInEmailMessage()
                    compositeDisposable.add(emailApiService.addDraft(message)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(DraftSentConsumer(context), DraftAdderErrorLogger))
                }
            }
            // fromAddressee was reset above, so this leaves the From field empty until a loaded
            // draft or a search pick sets a sender.
            setFromAddress(fromAddressee?.address)
            checkIfEmailsAreValid() //disable the send button

            // These override the chat icon and hint that initSearch set during onClickListeners,
            // so the search bar reads as an address-book search.
            bottomSheet.findViewById<ImageView>(R.id.search_icon).setImageResource(R.drawable.ic_contacts_grey)
            bottomSheet.findViewById<IxrivikEditText>(R.id.search_input).hint = context.getString(R.string.hint_search_address_book)
            // Cancelling the dialog is handled by SaveDialogCancelListener, which is separate from
            // the dismiss listener that onClickListeners sets.
            dialog.setOnCancelListener(SaveDialogCancelListener)
            return dialog
        }

        /**
         * Reloads the full draft by its id; RefetchDraftConsumer receives the result on the main
         * thread.
         */
        fun refetchDraft(oid:String,bottomSheet:View)
        {
            compositeDisposable.add(emailApiService.getDraftFull(oid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RefetchDraftConsumer(bottomSheet), RefetchDraftErrorConsumer))
        }
        /**
         * Fills the subject, body, recipients and sender from a loaded draft, then records its
         * participants and attachments as the patch baseline. An empty subject or empty content
         * leaves the existing field text as it is.
         */
        fun refreshViewsAfterLoaderResponse(communication: Communication, bottomSheet: View) {

            val subject = communication.subject
            if (!subject.isNullOrEmpty()) {
                view!!.findViewById<EditText>(R.id.subjectET).setText(subject)
            }
            val contents = communication.contents
            if (!contents.content.isNullOrEmpty()) {
                var content: String? = communication.contents.content
                try {
                    // The HTML-to-text conversion runs only on API 24 and later, so older devices
                    // show the raw content. A conversion that throws is logged, and the raw text
                    // is used instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        content = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY).toString()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error trying to create html" + e.message)
                }
                view!!.findViewById<EditText>(R.id.emailBody).setText(content)
            }
            //Detach the token listeners and clear all the addressees
            view?.findViewById<ContactsCompletionView>(R.id.toET)?.setTokenListener(null)
            view?.findViewById<ContactsCompletionView>(R.id.ccET)?.setTokenListener(null)
            view?.findViewById<ContactsCompletionView>(R.id.bccET)?.setTokenListener(null)
            // Clearing runs while the listeners are detached, so tokenListener does not react to
            // the tokens being removed and re-added here.
            view?.findViewById<ContactsCompletionView>(R.id.toET)?.clearAsync()
            view?.findViewById<ContactsCompletionView>(R.id.ccET)?.clearAsync()
            view?.findViewById<ContactsCompletionView>(R.id.bccET)?.clearAsync()
            fromAddressee = null

            // Each participant goes to the field for its role. The last rtFrom participant becomes
            // the sender, and other roles or a null role are skipped.
            for (participant in communication.participants) {
                participant.role?.let {
                    when (it) {
                        Addressee.AddresseeRole.rtTo -> view?.findViewById<ContactsCompletionView>(R.id.toET)?.addObjectAsync(participant)
                        Addressee.AddresseeRole.rtCc -> view?.findViewById<ContactsCompletionView>(R.id.ccET)?.addObjectAsync(participant)
                        Addressee.AddresseeRole.rtBcc -> view?.findViewById<ContactsCompletionView>(R.id.bccET)?.addObjectAsync(participant)
                        Addressee.AddresseeRole.rtFrom -> {
                            fromAddressee = Addressee(Addressee.AddresseeRole.rtFrom,participant.address,null)
                        }
                        else -> {
                        }
                    }
                }
            }

            setFromAddress(fromAddressee?.address)

            // The loaded draft becomes emailMessage, so later setDataInEmailMessage calls carry
            // its attachments.
            emailMessage = communication
            //Keep the loaded participants and attachments as the original state of the draft.
            emailMessageOriginal.setParticipants(ArrayList(communication.participants))
            emailMessageOriginal.setAttachments(ArrayList(communication.attachments))

           // Rebuilds the attachment line from the draft, then arms autosave. startTimer does
           // nothing if a countdown is already marked as running.
           createSpannableTextForAttachments()
           startTimer()
            // RefreshViewsRunnable runs on the main looper 500 ms after this method returns, with
            // the same bottomSheet.
            Handler(Looper.getMainLooper()).postDelayed(RefreshViewsRunnable(bottomSheet),500)
        }

        /**
         * Attaches the shared tokenListener to all three recipient fields;
         * refreshViewsAfterLoaderResponse detaches it while it repopulates them.
         */
        fun setTokenListeners() {
            view?.findViewById<ContactsCompletionView>(R.id.toET)?.setTokenListener(tokenListener)
            view?.findViewById<ContactsCompletionView>(R.id.ccET)?.setTokenListener(tokenListener)
            view?.findViewById<ContactsCompletionView>(R.id.bccET)?.setTokenListener(tokenListener)
        }

        /**
         * An empty or null sender gets a transparent background, and any address gets the rounded
         * box drawable. When activity is null, the box drawable is used even for an empty value.
         */
        private fun setFromAddress(value: String?) {
            view?.findViewById<TextView>(R.id.fromET)?.text = value
            if (value.isNullOrEmpty() && activity != null) {
                view?.findViewById<TextView>(R.id.fromET)?.setBackgroundColor(activity!!.resources.getColor(R.color.transparent, activity!!.theme))
            } else {
                view?.findViewById<TextView>(R.id.fromET)?.setBackgroundResource(R.drawable.box_xelionblue_round_corners)
            }
        }

        /**
         * Back first closes an open search list by clicking closeSearchBar. It clicks Cancel only
         * when that list is not visible or cannot be found.
         */
        fun handleBackPressed() {
            if (view?.findViewById<RelativeLayout>(R.id.searchListLayout)?.visibility == View.VISIBLE) {
                view?.findViewById<ImageView>(R.id.closeSearchBar)?.performClick()
            } else {
                view?.findViewById<TextView>(R.id.cancel)?.performClick()
            }
        }

        fun deleteTemporaryFile() {
            DialogFullScreenEmailViewer.fileTemporary?.delete()
        }

        /**
         * Shows the progress bar and uploads the file against the current draft. activity and oid
         * must both be set, or the !! throws before the upload starts. AttachmentUploadCallback
         * receives the outcome for this attachment.
         */
        fun addAttachment(attachment: Attachment, mime: String) {
            setVisibilityLoader(View.VISIBLE)

            FileUploader.uploadFile(
                    activity!!, oid!!, attachment, mime, AttachmentUploadCallback(attachment), prefs)
        }

        /**
         * Shows the names of emailMessage's attachments as one tappable line. It shows the
         * no-attachments text when there is no message or its list is empty.
         */
        fun createSpannableTextForAttachments() {
            val attachments: MutableList<Attachment>? = emailMessage?.attachments
            if (null != attachments && attachments.size > 0) {
                // A separator follows every name, the last one included: a.pdf and b.png give
                // "a.pdf , b.png , ".
                val attachmentNames = StringBuilder()
                for (attachment in attachments) {
                    attachmentNames.append(attachment.commonName + " , ")
                }
                val spannable = SpannableString(attachmentNames)
                for (attachment in attachments) {
                    // indexOf gives the first occurrence of the name in the joined text. Spans are
                    // therefore placed by text match, and each clickable span receives the whole
                    // list plus that name.
                    val start = spannable.indexOf(attachment.commonName)
                    if (start != -1) {
                        spannable.setSpan(UnderlineSpan(), start, start + attachment.commonName.length, 0)
                        spannable.setSpan(AttachmentClickableSpan(attachments, attachment.commonName),
                                start, start + attachment.commonName.length, 0)
                    }
                }
                // LinkMovementMethod is needed so the clickable spans receive taps.
                view?.findViewById<TextView>(R.id.attachmentHint)?.movementMethod = LinkMovementMethod.getInstance()
                view?.findViewById<TextView>(R.id.attachmentHint)?.text = spannable

            } else {
                view?.findViewById<TextView>(R.id.attachmentHint)?.text = res.getString(R.string.no_attachments)
            }
        }

        /**
         * Shared patch step for autosave. When a draft id exists, it patches the current fields
         * against the baseline and passes the timer flag to DraftUpdateAction or
         * DraftUpdateErrorConsumer. With no oid nothing is sent, and the countdown is not
         * restarted here.
         */
        fun WillUpdateDraftOnServer(timer: Boolean) {
            try {
                if (oid != null) {
                    val emailMessage = setDataInEmailMessage()

                    compositeDisposable.add(emailApiService.patchDraft(emailMessage, emailMessageOriginal, oid!!)
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(DraftUpdateAction(emailMessage,timer),
                            DraftUpdateErrorConsumer(timer)))
                }
            } catch (ex: Exception) {
                // A failure while building or subscribing clears the running flag, so startTimer
                // restarts the 30-second countdown and a later autosave is attempted.
                FL.e(TAG, "Error in showDialogToSaveAsDraft DraftPatcher: " + ex.message)
                countDownStarted = false
                startTimer()
            }
        }

        /**
         * Clears the running flag first so that startTimer restarts the countdown; passing false
         * cancels the countdown instead.
         */
        fun startOrStopTimer(timer:Boolean) {
            countDownStarted = false
            if(timer)
                startTimer()
            else
                countDownTimer?.cancel()
        }

        /**
         * Wires Cancel, Send, the plus buttons, the From field and the attachment control, then
         * the recipient text watchers and the token listeners. initViewsSearchList runs early
         * because it builds the search adapter and sets the icon and hint that showComposer
         * overrides afterwards.
         */
        private fun onClickListeners(bottomSheet: View, dialog: Dialog, context: Context) {
            bottomSheet.findViewById<TextView>(R.id.cancel).setOnClickListener(SaveAsDraftClickListener(dialog,context))

            initViewsSearchList(context, bottomSheet)

            bottomSheet.findViewById<RelativeLayout>(R.id.ccLayout).setOnTouchListener(CcBccTouchListener(bottomSheet))
            bottomSheet.findViewById<TextView>(R.id.send).setOnClickListener(SendEmailClickListener())
            bottomSheet.findViewById<ImageView>(R.id.closeSearchBar).setOnClickListener(SearchListCloseClickListener(bottomSheet))
            bottomSheet.findViewById<ImageView>(R.id.toPlus).setOnClickListener(ToRecipientClickListener(bottomSheet))
            bottomSheet.findViewById<ImageView>(R.id.ccPlus).setOnClickListener(CcRecipientClickListener(bottomSheet))
            bottomSheet.findViewById<ImageView>(R.id.bccPlus).setOnClickListener(BccRecipientClickListener(bottomSheet))
            bottomSheet.findViewById<RelativeLayout>(R.id.fromLayout).setOnClickListener(EmailAddressClickListener())
            bottomSheet.findViewById<ImageView>(R.id.attachmentPlus).setOnClickListener(AttachClickListener())

            addTextChangedListeners(bottomSheet)

            FL.i("DRAFT","TokenLISTENER is Added: ")
            setTokenListeners()
            dialog.setOnDismissListener(DialogDismissListener)
        }

        /**
         * Dialog currently on screen; sendEmail uses it to hide the keyboard.
         */
        var dialogShown: Dialog? = null
        private fun addTextChangedListeners(bottomSheet: View) {
            bottomSheet.findViewById<ContactsCompletionView>(R.id.toET).addTextChangedListener(ToRecipientTextWatcher(bottomSheet))

            bottomSheet.findViewById<ContactsCompletionView>(R.id.ccET).addTextChangedListener(CcRecipientTextWatcher(bottomSheet))
            // Addresses typed into Cc and Bcc become tokens of those roles.
            bottomSheet.findViewById<ContactsCompletionView>(R.id.ccET).type = Addressee.AddresseeRole.rtCc

            bottomSheet.findViewById<ContactsCompletionView>(R.id.bccET).addTextChangedListener(BccRecipientTextWatcher(bottomSheet))
            bottomSheet.findViewById<ContactsCompletionView>(R.id.bccET).type = Addressee.AddresseeRole.rtBcc

        }

        fun TagsOnTextChanged(s: Editable?, bottomSheet: View, type: Addressee.AddresseeRole) {
            var autocompleteText = s.toString()
            var lastIndex = -1
            if(s != null)
                lastIndex = s.lastIndexOf(",")
            if (s != null && lastIndex != -1)
                autocompleteText = s.subSequence(lastIndex + 1, s.length).toString().trim()

            val plusIndex = autocompleteText.lastIndexOf("+")
            val isThereAfterPlusOnlyNumbers = if (plusIndex != -1) TextUtils.isDigitsOnly(autocompleteText.substring(plusIndex + 1)) else false
            if (autocompleteText.isNotEmpty() && !isThereAfterPlusOnlyNumbers) {
                // Writing the term into the search input triggers KeyWatcher, which stores the
                // term and resets the search timer.
                bottomSheet.findViewById<View>(R.id.search_bar).findViewById<IxrivikEditText>(R.id.search_input)
                        .setText(autocompleteText)
                when (type) {
                    Addressee.AddresseeRole.rtTo -> {
                        // The third argument adds up the heights of the layouts down to this
                        // field: To alone, To plus Cc, or To, Cc and Bcc.
                        setSearchListVisible(bottomSheet, Addressee.AddresseeRole.rtTo, bottomSheet.findViewById<RelativeLayout>(R.id.toLayout).height)
                    }
                    Addressee.AddresseeRole.rtCc -> {
                        setSearchListVisible(bottomSheet, Addressee.AddresseeRole.rtCc, bottomSheet.findViewById<RelativeLayout>(R.id.toLayout).height + bottomSheet.findViewById<RelativeLayout>(R.id.ccLayout).height)
                    }
                    Addressee.AddresseeRole.rtBcc -> {
                        setSearchListVisible(bottomSheet, Addressee.AddresseeRole.rtBcc, bottomSheet.findViewById<RelativeLayout>(R.id.toLayout).height + bottomSheet.findViewById<RelativeLayout>(R.id.ccLayout).height + bottomSheet.findViewById<RelativeLayout>(R.id.bccLayout).height)
                    }
                    else -> {
                    }
                }

            } else {
                bottomSheet.findViewById<RelativeLayout>(R.id.searchListLayout).visibility = View.GONE
            }
        }

        /**
         * Shared by all three recipient fields. An added token clears the search bar, re-evaluates
         * Send and, when a draft id exists, patches the draft. A removed token only re-evaluates
         * Send, and an ignored one is only logged.
         */
        var tokenListener: TokenCompleteTextView.TokenListener<Addressee?> = object : TokenCompleteTextView.TokenListener<Addressee?> {
            override fun onTokenAdded(token: Addressee?) {
                FL.i("DRAFT","Token is Added: $token")
                view?.findViewById<View>(R.id.search_bar)?.findViewById<IxrivikEditText>(R.id.search_input)?.setText("")
                checkIfEmailsAreValid()

                val emailMessage = setDataInEmailMessage()

                if(oid != null)
                    compositeDisposable.add(emailApiService.patchDraft(emailMessage, emailMessageOriginal, oid!!)
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(DraftPatchAction, TokenErrorConsumer))
            }

            override fun onTokenRemoved(token: Addressee?) {
                FL.i("DRAFT","Token is Removed: $token")
                checkIfEmailsAreValid()
            }

            override fun onTokenIgnored(token: Addressee?) {
                FL.i("DRAFT","Token is Ignored: $token")

            }
        }

        /**
         * Restarts the 30-second countdown only when none is marked as running. The flag starts
         * false and is cleared by startOrStopTimer, showDialogToSaveAsDraft or a failed update.
         */
        fun startTimer() {
            if (!countDownStarted) {
                countDownTimer?.cancel()
                countDownTimer?.start()
                countDownStarted = true
                FL.i("DraftPatcher","DraftPatcher TIMER on startTimer")
            }
        }

        /**
         * Stops autosave and hides the keyboard before asking whether to save or delete the draft,
         * so no timed patch runs from this countdown while the question is open. SaveDraftCallback
         * receives the choice.
         */
        fun showDialogToSaveAsDraft(dialog: Dialog, context: Context) {
            Log.i(TAG, "DRAFT will save as draft")
            countDownTimer?.cancel()
            countDownStarted = false
            dismissKeyBoard(dialog)
            Dialog3Buttons.newInstance(context,
                res.getString(R.string.dialog_drafts_title) ,
                res.getString(R.string.dialog_drafts_subtitle),
                res.getString(R.string.dialog_drafts_save),
                res.getString(R.string.dialog_drafts_delete),
                null,
                SaveDraftCallback(context, dialog))
        }
        //Builds an EmailMessage from the subject, body, participants and attachments currently in the composer.

        fun setDataInEmailMessage(): EmailMessage {

            val subject = view!!.findViewById<EditText>(R.id.subjectET).text.toString()
            var body = view!!.findViewById<EditText>(R.id.emailBody).text.toString()
            // From API 24 the body is sent as HTML. dir="ltr" attributes are removed, a break
            // followed by a newline becomes one <br>, and any other newline becomes <br>. The
            // "<br>\n" replacement must run first, or that pair would turn into two breaks.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                body = Html.toHtml(view!!.findViewById<EditText>(R.id.emailBody).text, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE).replace(" dir=\"ltr\"","")
                .replace("<br>\n","<br>")
                .replace("\n","<br>")

            val message = EmailMessage(subject)
            message.setSubject(subject)
            message.setContents(Comment(body))
            // Participants are read from the fields. Attachments are copied from the loaded
            // emailMessage, so with no message loaded the result has none.
            setParticipants(message)
            emailMessage?.let { message.attachments.addAll(it.attachments) }
            return message
        }

        /**
         * Broadcasts Flags.ACTION_REFRESH through the app-local broadcast manager, which reaches
         * only receivers in this process.
         */
        fun sendBroadcastRefresh(context: Context) {
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent(Flags.ACTION_REFRESH))
        }

        /**
         * Records which role the next search pick will fill, then replaces the form's scroll view
         * with the search list.
         */
        fun setSearchListVisible(bottomSheet: View, value: Addressee.AddresseeRole, under: Int?) {
            addressType = value
            val relativeLayout = bottomSheet.findViewById<RelativeLayout>(R.id.searchListLayout)
            relativeLayout.setVisibility(View.VISIBLE)
            val scrollView = bottomSheet.findViewById<ScrollView>(R.id.scrollView)
            scrollView.visibility = View.GONE

            ixrivikAnalytics.logEvent(AnalyticsEvent.EMAIL_TOUCHED_TO_VIEW_REC)
        }

        /**
         * Baseline state sent with every patchDraft call. showComposer resets it, and each loaded
         * draft refills its participants and attachments.
         */
        var emailMessageOriginal = EmailMessage("")

        /**
         * Collects warnings for an empty subject, an empty body and up to three invalid recipient
         * addresses across To, Cc and Bcc. With no warnings it sends at once; otherwise a dialog
         * lists them and offers to send anyway.
         */
        fun sendEmailClicked() {
            val subject = view!!.findViewById<EditText>(R.id.subjectET).text.toString()
            var invalidEmailsMessage = ""
            if (subject.isEmpty())
                invalidEmailsMessage = invalidEmailsMessage + res.getString(R.string.email_subject_empty) + "\n"

            val body = view!!.findViewById<EditText>(R.id.emailBody).text.toString()
            if (body.isEmpty())
                invalidEmailsMessage = invalidEmailsMessage + res.getString(R.string.email_body_empty) + "\n"
            //Value to limit the number of invalid emails that will be shown in the UI
            var numberOfInvalidEmails = 0
            if (view != null) {
                val toRecipients = view?.findViewById<ContactsCompletionView>(R.id.toET)?.objects
                if (toRecipients?.size ?: 0 > 0) {
                    for (participant in view!!.findViewById<ContactsCompletionView>(R.id.toET).objects) {
                        if (!isEmailValid(participant.address)) {
                            // On the fourth invalid address the counter is 3, so "..." is appended
                            // and the counter becomes 4. The check below then fails, and the loop
                            // for this field stops. In Cc and Bcc a counter of 4 skips the
                            // ellipsis, so it appears only once.
                            val handleDotsCounter3 = handleDotsCounter3(numberOfInvalidEmails, invalidEmailsMessage)
                            numberOfInvalidEmails = handleDotsCounter3.first
                            invalidEmailsMessage = handleDotsCounter3.second
                            if (numberOfInvalidEmails < 3) {
                                val checkToInvalidEmail = checkToInvalidEmail(numberOfInvalidEmails, invalidEmailsMessage, participant)
                                numberOfInvalidEmails = checkToInvalidEmail.first
                                invalidEmailsMessage = checkToInvalidEmail.second
                            } else {
                                break
                            }
                        }
                    }
                }
                val ccRecipients = view?.findViewById<ContactsCompletionView>(R.id.ccET)?.objects
                if (ccRecipients?.size?:0 > 0) {
                    for (participant in view!!.findViewById<ContactsCompletionView>(R.id.ccET).objects) {
                        if (!isEmailValid(participant.address)) {
                            val handleDotsCounter3 = handleDotsCounter3(numberOfInvalidEmails, invalidEmailsMessage)
                            numberOfInvalidEmails = handleDotsCounter3.first
                            invalidEmailsMessage = handleDotsCounter3.second
                            if (numberOfInvalidEmails < 3) {
                                val checkToInvalidEmail = checkToInvalidEmail(numberOfInvalidEmails, invalidEmailsMessage, participant)
                                numberOfInvalidEmails = checkToInvalidEmail.first
                                invalidEmailsMessage = checkToInvalidEmail.second
                            } else {
                                break
                            }
                        }
                    }
                }
                val bccRecipients = view?.findViewById<ContactsCompletionView>(R.id.bccET)?.objects
                if (bccRecipients?.size ?: 0 > 0) {
                    for (participant in view!!.findViewById<ContactsCompletionView>(R.id.bccET).objects) {
                        if (!isEmailValid(participant.address)) {
                            val handleDotsCounter3 = handleDotsCounter3(numberOfInvalidEmails, invalidEmailsMessage)
                            numberOfInvalidEmails = handleDotsCounter3.first
                            invalidEmailsMessage = handleDotsCounter3.second
                            if (numberOfInvalidEmails < 3) {
                                val checkToInvalidEmail = checkToInvalidEmail(numberOfInvalidEmails, invalidEmailsMessage, participant)
                                numberOfInvalidEmails = checkToInvalidEmail.first
                                invalidEmailsMessage = checkToInvalidEmail.second
                            } else {
                                break
                            }
                        }
                    }
                }
            }

            // Example: an empty subject plus invalid To addresses a@ and b@ give the subject-empty
            // text, a newline, then the invalid-emails label followed by ": a@, b@".
            if (invalidEmailsMessage.isEmpty()) {
                sendEmail()
            } else {
                DialogOkCancel.newInstance("${res.getString(R.string.warning)}",
                    "$invalidEmailsMessage",
                    "${res.getString(R.string.send_anyway)}",
                    "${res.getString(R.string.cancel)}")
                    .setOkClickListener(SendEmailOkClickListener())
                    .show(activity)
            }
        }
        /**
         * Adds the ellipsis only when exactly three addresses are already listed, and moves the
         * count to 4, which no later call changes.
         */
        private fun handleDotsCounter3(numberOfInvalidEmails: Int, invalidEmailsMessage: String): Pair<Int, String> {
            var invalidEmail = invalidEmailsMessage
            var counter = numberOfInvalidEmails
            if (counter == 3) {
                invalidEmail = "$invalidEmailsMessage..."
                counter++
            }
            return Pair(counter, invalidEmail)
        }

        /**
         * The first invalid address starts with the invalid-emails label and a colon; each later
         * one is appended after a comma.
         */
        private fun checkToInvalidEmail(numberOfInvalidEmails: Int, invalidEmailsMessage: String, item: Addressee): Pair<Int, String> {
            val invalidEmail = if (numberOfInvalidEmails == 0) "$invalidEmailsMessage${res.getString(R.string.invalid_emails)}: ${item.address}"
            else "$invalidEmailsMessage, ${item.address}"
            return Pair(numberOfInvalidEmails + 1, invalidEmail)
        }

        fun isEmailValid(email: String): Boolean {
            val pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE)
            val matcher = pattern.matcher(email)
            return matcher.matches()
        }

        fun setVisibilityLoader(value: Int) {
            view?.findViewById<ProgressBar>(R.id.pbSendEmail)?.visibility = value
        }

        /**
         * Sending goes through patchDraft with the current fields, and SendEmailAction and
         * SendEmailFailureConsumer handle the outcome. A null oid throws inside the try, which
         * hides the progress bar again and logs the error.
         */
        fun sendEmail() {
            IxrivikAnalytics().logEvent(AnalyticsEvent.SEND_EMAIL)
            view?.findViewById<ProgressBar>(R.id.pbSendEmail)!!.visibility = View.VISIBLE
            dismissKeyBoard(dialogShown)

            try {
                val emailMessage = setDataInEmailMessage()
                compositeDisposable.add(emailApiService.patchDraft(emailMessage, emailMessageOriginal, oid!!)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(SendEmailAction, SendEmailFailureConsumer))
            } catch (ex: Exception) {
                view?.findViewById<ProgressBar>(R.id.pbSendEmail)!!.visibility = View.INVISIBLE
                FL.e(TAG, "Error in sendEmail DraftPatcher: " + ex.message)
            }
        }

        /**
         * Builds the participant list in the order sender, To, Cc, Bcc, copying each field's
         * tokens. If the participants exception is caught, nothing is set on the message and the
         * method returns false.
         */
        private fun setParticipants(emailMessage: EmailMessage) : Boolean {
            val participants: MutableList<Addressee> = ArrayList()
            try {
                val toParticipants: List<Addressee> = ArrayList(view?.findViewById<ContactsCompletionView>(R.id.toET)?.objects?: emptyList<Addressee>())
                val ccParticipants: List<Addressee> = ArrayList<Addressee>(view?.findViewById<ContactsCompletionView>(R.id.ccET)?.getObjects()?: emptyList<Addressee>())
                val bccParticipants: List<Addressee> = ArrayList(view?.findViewById<ContactsCompletionView>(R.id.bccET)?.objects?: emptyList<Addressee>())
                fromAddressee?.let { participants.add(it) }
                participants.addAll(ArrayList(toParticipants))
                participants.addAll(ArrayList(ccParticipants))
                participants.addAll(ArrayList(bccParticipants))
            } catch (participantWithoutPrimaryAddressException: CommunicationParticipantsView.ParticipantWithoutPrimaryAddressException) {

                Log.e("Mail",  res.getString(R.string.error_message_send_email_addressee_invalid_email_address))
                return false
            }

            emailMessage.setParticipants(participants)
            return true
        }

        /**
         * Hides the keyboard before dismissing, while the dialog still has a focused view.
         */
        fun closeKeyboardAndDismiss(dialog: Dialog) {
            dismissKeyBoard(dialog)
            dialog.dismiss()
        }

        /**
         * Acts only when the dialog has a focused view, because hiding the keyboard needs that
         * view's window token. The InputMethodManager is taken from activity.
         */
        private fun dismissKeyBoard(dialog: Dialog?) {
            if (dialog != null)
                if (dialog?.currentFocus != null) {
                    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(dialog?.currentFocus?.windowToken, 0)
                }
        }

        /**
         * Sets up the address search: a KeyWatcher on the input, a fresh results list and adapter,
         * and a RecyclerView that starts hidden and stacks from the bottom. Clearing the input at
         * the end also runs KeyWatcher, which leaves SEARCH_BAR_INPUT empty.
         */
        private fun initViewsSearchList(context: Context, bottomSheet: View) {
            bottomSheet.findViewById<View>(R.id.search_bar).findViewById<IxrivikEditText>(R.id.search_input)
                    .addTextChangedListener(KeyWatcher())
            addressableSearchReferences = ArrayList()
            searchResultContentAdapter =
                    SearchResultContentAdapter(addressableSearchReferences!!,
                            SearchInputProvider(),
                            SearchResultClicked())
            val layoutManager = LinearLayoutManager(context)
            layoutManager.stackFromEnd = true
            val recyclerViewContent = bottomSheet.findViewById<RecyclerView>(R.id.rvSearchResults)
            recyclerViewContent.visibility = View.GONE
            recyclerViewContent.layoutManager = layoutManager
            recyclerViewContent.adapter = searchResultContentAdapter

            softKeyboard.hide(bottomSheet.findViewById<View>(R.id.search_bar).findViewById<View>(R.id.search_input))
            initSearch(bottomSheet)
            bottomSheet.findViewById<View>(R.id.search_bar).findViewById<IxrivikEditText>(R.id.search_input).setText("")
        }

        /**
         * Syncs the input with the stored search text, makes sure the search timer exists, and
         * animates the list and the bar in. It then sets the chat icon and hint, which
         * showComposer replaces afterwards.
         */
        private fun initSearch(bottomSheet: View) {
            initSearchInput(bottomSheet)
            initSearchInputTimer(bottomSheet)
            activateSearch(bottomSheet)

            bottomSheet.findViewById<View>(R.id.search_bar).findViewById<ImageView>(R.id.search_icon).setImageResource(R.drawable.ic_chat_grey)
            bottomSheet.findViewById<View>(R.id.search_bar).findViewById<IxrivikEditText>(R.id.search_input).setHint(R.string.hint_search_chat)
        }

        /**
         * Writes to the field only when its text differs from SEARCH_BAR_INPUT, which avoids an
         * extra KeyWatcher run.
         */
        private fun initSearchInput(bottomSheet: View) {
            val input = SEARCH_BAR_INPUT.get()

            //Input
            if (bottomSheet.findViewById<View>(R.id.search_bar).findViewById<IxrivikEditText>(R.id.search_input).text!!.toString() != input) {
                bottomSheet.findViewById<View>(R.id.search_bar).findViewById<IxrivikEditText>(R.id.search_input).setText(input)
            }
        }

        private var searchInputTimer: CallbackTimer? = null

        /**
         * The timer is created only on the first call; later calls keep the existing timer.
         */
        private fun initSearchInputTimer(bottomSheet: View) {
            if (searchInputTimer == null) {
                searchInputTimer = CallbackTimer(
                        SearchInputTimerCallback(bottomSheet),
                        SEARCH_INPUT_TIMEOUT_MILLIS)
            }
        }

        /**
         * Container for every Rx subscription started from the composer, shared by all composers.
         */
        val compositeDisposable = CompositeDisposable()
        private var searchResultContentAdapter: SearchResultContentAdapter? = null

        /**
         * Shows the search spinner and queries addressables for the current SEARCH_BAR_INPUT text.
         * StartSearchSuccessConsumer and StartSearchErrorConsumer receive the result on the main
         * thread.
         */
        fun startSearchAddressables(bottomSheet: View) {
            //Trigger loading in the search list view
            val progressBar = bottomSheet.findViewById<View>(R.id.search_bar).findViewById<ProgressBar>(R.id.search_progress)
            progressBar.visibility = View.VISIBLE
            compositeDisposable.add(addressableApiService.getAddressableSearchReferences(SEARCH_BAR_INPUT.get(), null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(StartSearchSuccessConsumer(bottomSheet), StartSearchErrorConsumer(bottomSheet)))

        }

        /**
         * Rebuilds the result list in place and then reverses it. It adds the server results, then
         * a special search entry when the input is not empty, then a no-results entry only if the
         * list is still empty. With input "an" and results r1 and r2 the list becomes special, r2,
         * r1; with empty input and no results it holds only the no-results entry.
         */
        fun onAddressablesLoaded(newAddressableSearchReferences: List<AddressableSearchReference>) {
            view?.findViewById<View>(R.id.search_bar)?.findViewById<ProgressBar>(R.id.search_progress)?.visibility = View.GONE
            //The list view
            addressableSearchReferences!!.clear()
            addAllAddressableResults(newAddressableSearchReferences)
            addSpecialIxrivikObjectReferencesAtEnd()
            addNoResultsEntryIfNecessary()
            Collections.reverse(addressableSearchReferences)

            //Update the list view
            searchResultContentAdapter?.notifyDataSetChanged()
        }

        private fun addAllAddressableResults(newAddressableSearchReferences: List<AddressableSearchReference>) {
            for (addressableSearchReference in newAddressableSearchReferences) {
                addressableSearchReferences!!.add(IxrivikObjectReference(addressableSearchReference))
            }
        }

        private fun addSpecialIxrivikObjectReferencesAtEnd() {
            val searchTerm: String = SEARCH_BAR_INPUT.get()
            if (!SEARCH_BAR_INPUT.isEmpty) {
                // Building the special entry needs activity, and the !! throws if no composer has
                // set it.
                addressableSearchReferences!!.add(SpecialIxrivikSearchReference.add(activity!!, searchTerm))
            }
        }

        private fun addNoResultsEntryIfNecessary() {
            if (addressableSearchReferences!!.isEmpty()) {
                addressableSearchReferences!!.add(SpecialIxrivikSearchReference.noResults(activity!!))
            }
        }

        var searchBarView: View? = null

        /**
         * Fades in the result list, slides the search bar in when searchBarView is set, and stops
         * the reset countdown of SEARCH_BAR_INPUT.
         */
        private fun activateSearch(bottomSheet: View) {

            //Search list
            val listAddress = bottomSheet.findViewById<RecyclerView>(R.id.rvSearchResults)
            animation.fadeIn(listAddress)

            //Search bar
            if (searchBarView != null) {
                animation.slideInUp(searchBarView!!, SearchAnimationEndCallback(bottomSheet))
            }

            SEARCH_BAR_INPUT.stopResetCountDown()
        }

        /**
         * Role that the next search pick fills; setSearchListVisible sets it and
         * getExactAddressSelected reads it.
         */
        var addressType = Addressee.AddresseeRole.rtTo
        var emailType = EmailType.None
        var view: View? = null


        /**
         * Applies an address picked from search. To, Cc and Bcc get a token unless that address is
         * already there, rtFrom replaces the sender, and other roles do nothing. The search input
         * is cleared first, and the form's scroll view is shown again afterwards.
         */
        fun getExactAddressSelected(listItem: TelecomAddress, fullAddressable: AddressableReference?) {
            view?.findViewById<View>(R.id.search_bar)?.findViewById<IxrivikEditText>(R.id.search_input)?.setText("")
            when (addressType) {
                Addressee.AddresseeRole.rtTo -> {
                    setTextToString(listItem, addressType, view?.findViewById<ContactsCompletionView>(R.id.toET), fullAddressable)
                }
                Addressee.AddresseeRole.rtFrom -> {
                    fromAddressee = Addressee(Addressee.AddresseeRole.rtFrom,listItem.address,fullAddressable)
                    setFromAddress(listItem.address)
                }
                Addressee.AddresseeRole.rtCc -> {
                    setTextToString(listItem, addressType, view?.findViewById<ContactsCompletionView>(R.id.ccET), fullAddressable)

                }
                Addressee.AddresseeRole.rtBcc -> {
                    setTextToString(listItem, addressType, view?.findViewById<ContactsCompletionView>(R.id.bccET), fullAddressable)
                }
                else -> {
                }
            }
            view?.findViewById<RelativeLayout>(R.id.searchListLayout)?.visibility = View.GONE
            view?.findViewById<ScrollView>(R.id.scrollView)?.visibility = View.VISIBLE
        }

        private fun setTextToString(listItem: TelecomAddress, type: Addressee.AddresseeRole, view: ContactsCompletionView?, addressable: AddressableReference?) {
            val objectsList: List<Addressee> = ArrayList(view?.objects?:emptyList())
            var isObjectHere = false
            for (o in objectsList) {
                if (o.address == (listItem.address)) {
                    isObjectHere = true
                    break
                }
            }
            if (!isObjectHere)
                view?.addObjectAsync(Addressee(type, listItem.address, addressable))
            view?.clearCompletionText()
            FL.d("DRAFT", "DRAFT TELECOM ADDRESS:" + listItem.address)
            FL.d("DRAFT", "DRAFT Value is: " + view?.contentText)
            FL.d("DRAFT", "DRAFT Value will be: " + view?.contentText)
        }

        /**
         * Reads the email addresses of a Person, Organisation, X1Object or UnknownAddressable; any
         * other type gives an empty list.
         */
        fun getListOfEmails(fullAddressable: Addressable): List<TelecomAddress> {
            var fullAddressableEmails: List<TelecomAddress> = ArrayList<TelecomAddress>()

            if (fullAddressable is Person) {
                fullAddressableEmails = fullAddressable.getPersonEmailAddresses()
            } else if (fullAddressable is Organisation) {
                fullAddressableEmails = fullAddressable.emailAddresses
            } else if (fullAddressable is X1Object) {
                fullAddressableEmails = fullAddressable.emailAddresses
            } else if (fullAddressable is UnknownAddressable) {
                fullAddressableEmails = fullAddressable.getEmailAddresses()
            }
            return fullAddressableEmails

        }

        /**
         * Send is enabled exactly when the To field holds at least one token, whatever those
         * addresses look like. Cc or Bcc tokens alone leave it disabled and grey.
         */
        fun checkIfEmailsAreValid() {
            val toRecipients = view?.findViewById<ContactsCompletionView>(R.id.toET)?.objects
            val size = toRecipients?.size ?: 0
            if (size > 0) {
                view?.findViewById<TextView>(R.id.send)?.setTextColor(res.getColor(R.color.white))
                view?.findViewById<TextView>(R.id.send)?.isEnabled = true
            } else {
                view?.findViewById<TextView>(R.id.send)?.setTextColor(res.getColor(R.color.grey_light))
                view?.findViewById<TextView>(R.id.send)?.isEnabled = false
            }
        }


        /**
         * Measures the view at its parent's width with an unconstrained height to get the target
         * height. It then shows the view at height 1 and starts an ExpandAnimation with that
         * target. The duration is the target height in dp, used as milliseconds: 300 px at density
         * 2.0 lasts 150 ms.
         */
        fun expand(v: View) {
            val matchParentMeasureSpec = View.MeasureSpec.makeMeasureSpec((v.parent as View).width, View.MeasureSpec.EXACTLY)
            val wrapContentMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            v.measure(matchParentMeasureSpec, wrapContentMeasureSpec)
            val targetHeight = v.measuredHeight

            // Start from a height of 1 and grow to the measured height.
            v.layoutParams.height = 1
            v.visibility = View.VISIBLE
            val a: android.view.animation.Animation = ExpandAnimation(v, targetHeight)
            a.duration = (targetHeight / v.context.resources.displayMetrics.density).toLong()
            v.startAnimation(a)
        }

        /**
         * Scales the image to fit inside maxWidth by maxHeight while keeping its aspect ratio; a
         * zero or negative limit returns the image unchanged. Example: 4000x3000 into 1920x1080
         * has a box ratio of 1.78, which exceeds 1.33, so the width becomes 1080 x 1.33 = 1440 and
         * the height stays 1080.
         */
        fun resize(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
            var image = image
            var maxWidth = maxWidth
            var maxHeight = maxHeight
            if (maxHeight > 0 && maxWidth > 0) {
                val width = image.width
                val height = image.height
                val ratioBitmap = width.toFloat() / height.toFloat()
                val ratioMax = maxWidth.toFloat() / maxHeight.toFloat()
                var finalWidth = maxWidth
                var finalHeight = maxHeight
                if (ratioMax > ratioBitmap) {
                    finalWidth = (maxHeight.toFloat() * ratioBitmap).toInt()
                } else {
                    finalHeight = (maxWidth.toFloat() / ratioBitmap).toInt()
                }
                image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true)
                return image
            } else {
                return image
            }
        }

        val LARGE = intArrayOf(3840, 2160)
        val MEDIUM = intArrayOf(1920, 1080)
        val SMALL = intArrayOf(1024, 768)
        /**
         * Autosave countdown of 30 seconds in total. Ticks are ignored, and onFinish patches the
         * draft with timer set to true. startTimer guards restarts through countDownStarted.
         */
        var countDownTimer: CountDownTimer? = object : CountDownTimer(30000, 10000) {
            override fun onTick(millis: Long) {
            }

            override fun onFinish() {
                FL.i("DraftPatcher","DraftPatcher TIMER on finish")
                WillUpdateDraftOnServer(true)
            }
        }
        /**
         * Draft or source message being composed. setDataInEmailMessage copies its attachments,
         * and showComposer treats a non-null value as a reply or forward source.
         */
        var emailMessage: Communication? = null
        /**
         * Server id of the draft. While it is null, patches from tokens and autosave are skipped,
         * and sendEmail fails inside its try.
         */
        var oid: String? = null
        var addedParticipant = false
        var fileTemporary: File? = null
        var activity: FragmentActivity? = null
        var countDownStarted = false

        /**
         * Stores each change of the search text in SEARCH_BAR_INPUT, then resets the CallbackTimer
         * that was built with SearchInputTimerCallback.
         */
        private class KeyWatcher : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                SEARCH_BAR_INPUT.set(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                searchInputTimer?.reset()
            }
        }
        /**
         * On a tap, loads the full addressable behind the result. It does so only when a composer
         * activity exists and the reference has an oid; other results are ignored.
         */
        protected class SearchResultClicked : SearchResultContentAdapter.SearchResultClickListener {
            override fun onItemClicked(item: IxrivikObjectReference) {
                val act = activity
                if (act != null) {
                    item.addressableReference?.oid?.let {
                        compositeDisposable.add(addressableApiService.getAddressable(it)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(SearchResultClickConsumer(act), SearchResultErrorConsumer(act)))
                    }
                }

            }
        }


    }

}
