/*
 * Binds each Communication to an inflated list_item_communication row and handles that row's
 * actions. These include toggling the read state through CommunicationStatusUtil, loading the full
 * communication or its attachments through CommunicationApiService, playing audio, and opening
 * email or call report dialogs. Network results are observed on the main thread and their
 * subscriptions are collected in compositeDisposable. Whenever a communication is replaced or
 * changes state, the list entry is updated, the row is redrawn with notifyItemChanged, and
 * communicationUpdateListener is told, so the owner's copy stays in step.
 */
package com.ixrivik.android.recycler

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.apicall.ApiCallback
import com.ixrivik.android.fragment.dialogs.DialogCallReportEditor
import com.ixrivik.android.enums.Feature
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.recycler.viewholder.BaseCommunicationViewHolder
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.service.CommunicationApiService
import com.ixrivik.android.util.ExternalAppOpener
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.communication.CommunicationStatusUtil
import com.ixrivik.android.util.communication.IxrivikDialerManager
import com.ixrivik.android.util.storage.IxrivikFile
import com.ixrivik.android.view.CommunicationAttachmentView
import com.ixrivik.android.view.CommunicationListItemHeader
import com.ixrivik.android.view.DateHeader
import com.ixrivik.android.view.IxrivikMediaController
import com.ixrivik.restclient.RestResponse
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.Attachment
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.model.XCCChatSession
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.Calendar
import org.koin.core.component.KoinComponent

/**
 * The conversation with one addressable: chat and SMS messages, emails and call logs, oldest first,
 * with a date header above the first row of each day. Rows can be marked read or unread, replied
 * to, and show attachments, voice messages and clickable phone numbers.
 */
class CommunicationContentAdapter(
    fixedDateHeader: DateHeader,
    val addressable: Addressable?,
    val messageListener: MessageListener,
    val communicationUpdateListener: CommunicationUpdateListener,
    val onReplyListener: OnReplyListener,
    val onGoToRepliedListener: OnGoToRepliedListener,
    val onScrollListener: OnScrollListener,
    val activity: FragmentActivity
) : BaseCommunticationContentAdapter<Communication, CommunicationContentAdapter.CommunicationViewHolder>(fixedDateHeader),
    KoinComponent {

    /**
     * Each service is created by its provider object only on first access, so rows that never need
     * a service never resolve it.
     */
    val externalAppOpener: ExternalAppOpener by lazy(ExternalAppOpenerProvider(this, null, null))
    val ixrivikDialerManager: IxrivikDialerManager by lazy(IxrivikDialerManagerProvider(this, null, null))
    val ixrivikAnalytics: IxrivikAnalytics by lazy(IxrivikAnalyticsProvider(this, null, null))
    val communicationApiService: CommunicationApiService by lazy(CommunicationApiServiceProvider(this, null, null))
    val communicationStatusUtil: CommunicationStatusUtil by lazy(CommunicationStatusUtilProvider(this, null, null))
    val versionPrefs: VersionPrefs by lazy(VersionPrefsProvider(this, null, null))
    val capabilityPrefs: CapabilityPrefs by lazy(CapabilityPrefsProvider(this, null, null))

    /**
     * Collects the subscriptions of the attachment loads and full-communication loads started from
     * any row.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Null until setChatSessionType is called. While it is null, bind leaves each communication's
     * own chatSessionType untouched.
     */
    private var chatSessionType: XCCChatSession.ChatSessionType? = null

    interface CommunicationUpdateListener {
        fun communicationChanged(communication: Communication?)
    }

    interface OnReplyListener {
        fun onReply(communicationOid: String, communicationContent: String?)
    }

    interface OnGoToRepliedListener {
        fun onGoToReplied(communicationOid: String)
    }

    interface OnScrollListener {
        fun onScroll()
    }

    interface CommunicationStatusChangedListener {
        fun onCommunicationStatusChanged()
    }

    fun setItems(communications: List<Communication>) {
        updateData(communications)
    }

    /**
     * The type of the chat session shown, so group chats name the sender of each message.
     */
    fun setChatSessionType(chatSessionType: XCCChatSession.ChatSessionType?) {
        this.chatSessionType = chatSessionType
    }

    /**
     * @return the position of the communication with this oid, or -1.
     */
    fun getPositionById(oid: String): Int = items.indexOfFirst { it.oid == oid }

    override fun getDate(item: Communication): Calendar = item.date

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommunicationViewHolder =
        CommunicationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_communication, parent, false))

    override fun onBindViewHolder(holder: CommunicationViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    inner class CommunicationViewHolder(rootView: View) :
        BaseCommunicationViewHolder<Communication>(rootView, this@CommunicationContentAdapter),
        CommunicationAttachmentView.AttachmentListener {

        /**
         * Lets helper classes that receive only the holder reach the adapter's activity and
         * listeners, as EmailActionTransferLineCallback does.
         */
        val adapter: CommunicationContentAdapter
            get() = this@CommunicationContentAdapter

        /**
         * Replaced on every bind, so it always refers to the item the row currently shows.
         */
        private var boundCommunication: Communication? = null

        /**
         * Throws when read before the first bind.
         */
        override val communication: Communication
            get() = boundCommunication!!

        /**
         * Stays NO_POSITION until the first bind. markCommunicationAsRead reads it to redraw the
         * row, and onAttachmentPreviewShown reads it to find out whether this is the last row.
         */
        var itemPos: Int = RecyclerView.NO_POSITION
            private set

        /**
         * Last touch action, so a cancel that follows a down can be taken as a long press.
         */
        var previousEvent: Int = MotionEvent.ACTION_UP

        /**
         * The text of the row, offered as the quote when replying.
         */
        var contentText: String? = null
            private set

        override fun getDate(previousItem: Communication): Calendar? = previousItem.date

        fun bind(communication: Communication, position: Int) {
            // A changed copy of the row's communication (a saved call report) takes its place in the list.
            if (communication !== items.getOrNull(position) && communication.oid == items.getOrNull(position)?.oid) {
                // This branch is reached only when the object differs by identity (!==) but has
                // the same oid. If the oid at this position is different, items is left alone.
                items[position] = communication
                communicationUpdateListener.communicationChanged(communication)
            }
            boundCommunication = communication
            itemPos = position
            // Applied before any rendering, so every render step below sees the session type.
            chatSessionType?.let { communication.chatSessionType = it }

            // Each render step resets or hides its own views, because the holder may have shown a
            // different communication before.
            renderDateHeader(position)
            itemView.findViewById<CommunicationListItemHeader>(R.id.communicationHeader).apply {
                activity = adapter.activity
                init(communication, this@CommunicationViewHolder, addressable)
                renderCommunicationStatus(communication)
            }
            renderRepliedMessage(communication)
            renderContent(communication)
            renderAttachment(communication)
            renderMediaController(communication)
            renderButtons(communication)

            itemView.setOnLongClickListener(BindLongClickListener(this, communication))
            if (Flags.isChromeBook) {
                itemView.setOnTouchListener(BindTouchListener(this, communication))
            }
            // The listener may be null, which leaves the row with no click action, for example an
            // email when the EMAIL feature is unavailable.
            itemView.setOnClickListener(getRowClickListener(communication))
        }

        /**
         * A long press toggles the read state of an incoming communication.
         */
        fun handleOnLongClick(communication: Communication): Boolean {
            if (!communication.isIncoming) {
                // Outgoing rows do not consume the long press.
                return false
            }
            val isUnread = !communication.isRead
            // Acts as a toggle. With isRead false, isUnread is true and the request marks the item
            // read; with isRead true, the request marks it unread.
            markCommunicationAsRead(isUnread, LongClickStatusChangedListener(this, isUnread))
            return true
        }

        /**
         * @param isUnread whether the communication is unread now; it is then marked read, else
         * unread.
         */
        fun markCommunicationAsRead(isUnread: Boolean, listener: CommunicationStatusChangedListener) {
            // Captured now, so the callback updates the communication that was bound when the
            // request started, even if the holder is rebound in the meantime.
            val communication = communication
            communicationStatusUtil.markCommunicationAsRead(communication, isUnread, object : ApiCallback<Void> {
                override fun onSuccess(result: Void?) {
                    // The local state changes only after the server confirms. On error it stays as
                    // it was, and only a dialog is shown.
                    communication.setIsRead(isUnread)
                    communicationUpdateListener.communicationChanged(communication)
                    // Redraws the row so that renderButtons shows the icon for the new state.
                    notifyItemChanged(itemPos)
                    listener.onCommunicationStatusChanged()
                }

                override fun onError(restResponse: RestResponse) {
                    // The dialog shows the generic load error, whatever the response contained.
                    messageListener.showErrorDialog(itemView.context.getString(R.string.error_message_load))
                }
            })
        }

        fun onFullCommunicationLoaded(communication: Communication) {
            // Looks up the row by oid rather than using itemPos, because the list may have changed
            // while the request ran. If the communication is no longer listed, nothing happens.
            val position = getPositionById(communication.oid)
            if (position >= 0) {
                items[position] = communication
                notifyItemChanged(position)
                communicationUpdateListener.communicationChanged(communication)
            }
        }

        fun onFullCommunicationLoadedForAttachment(communication: Communication) {
            itemView.findViewById<CommunicationAttachmentView>(R.id.communicationAttachment)
                .showFirstAttachment(communication, this)
        }

        override fun onAttachmentLoadingError(retrofitException: RetrofitException?, errorMessage: String?) {
            // The loader is hidden in either case. A Retrofit error gets its own dialog, and a
            // null message becomes an empty string.
            itemView.findViewById<CommunicationAttachmentView>(R.id.communicationAttachment).showLoadingFinished(View.GONE)
            if (retrofitException != null) {
                messageListener.showRetrofitErrorDialog(retrofitException, errorMessage ?: "")
            } else {
                messageListener.showErrorDialog(errorMessage ?: "")
            }
        }

        override fun onAttachmentLoaded(attachment: Attachment) {
            communication.replaceAttachment(attachment)
        }

        /**
         * The preview of the newest row changes its height, so the list scrolls down again.
         */
        override fun onAttachmentPreviewShown() {
            communication.setIsAttachmentPreviewShown(true)
            if (isLastItem(itemPos)) {
                // Posted rather than run at once, so the scroll follows the pending layout pass.
                itemView.post(ScrollToBottomRunnable(this))
            }
        }

        override fun openAttachment(attachment: Attachment) {
            // The attachment is first saved through IxrivikFile, and what happens next is left to
            // the save callback.
            IxrivikFile(itemView.context, attachment).save(activity, OpenAttachmentSaveFileCallback(this))
        }

        private fun renderRepliedMessage(communication: Communication) {
            val repliedView = itemView.findViewById<TextView>(R.id.tvRepliedMessage)
            val replied = communication.repliedCommunication
            // Hidden when there is no quoted message, so a recycled row loses the previous row's
            // quote.
            if (replied == null) {
                repliedView.visibility = View.GONE
            } else {
                repliedView.text = replied.content
                repliedView.visibility = View.VISIBLE
                // Tapping the quote hands the replied communication to the listener.
                repliedView.setOnClickListener(RepliedMessageClickListener(this, replied))
            }
        }

        /**
         * Emails show their subject; other types their content, with phone numbers that can be
         * tapped to call them.
         */
        private fun renderContent(communication: Communication) {
            val text = if (communication.communicationType == Communication.CommunicationType.EMAIL) {
                communication.subject
            } else {
                communication.contentSummary
            }
            contentText = text
            val contentView = itemView.findViewById<TextView>(R.id.tvCommunicationContent)
            // Null or empty text hides the view. contentText is already set by this point, so a
            // reply then offers null or empty text.
            if (text.isNullOrEmpty()) {
                contentView.visibility = View.GONE
                return
            }
            contentView.visibility = View.VISIBLE
            val span = SpannableString(text)
            // Patterns.PHONE matches any digit run that looks like a phone number, for example the
            // ten digits of 0612345678. Each match becomes a clickable span covering exactly its
            // characters.
            val matcher = Patterns.PHONE.matcher(text)
            while (matcher.find()) {
                span.setSpan(PhoneNumberClickableSpan(matcher.group(), this, span), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            contentView.text = span
            // LinkMovementMethod lets the spans receive taps. Without it they would be drawn but
            // would not react.
            contentView.movementMethod = LinkMovementMethod.getInstance()
        }

        private fun renderAttachment(communication: Communication) {
            val attachmentView = itemView.findViewById<CommunicationAttachmentView>(R.id.communicationAttachment)
            // reset runs first, so a recycled view drops the previous row's attachment before the
            // early return below.
            attachmentView.reset()
            // Emails never show the attachment view in the row, even when they have an attachment.
            if (!communication.hasAttachment() || communication.communicationType == Communication.CommunicationType.EMAIL) {
                return
            }
            attachmentView.visibility = View.VISIBLE
            // When the attachment list is empty, the view is shown without a preview. For a row
            // that is not a call log, a row click then runs loadAttachment.
            if (communication.attachments.isNotEmpty()) {
                attachmentView.showFirstAttachmentPreview(communication, this)
            }
        }

        /**
         * Loads the communication with its attachments and shows the first one.
         */
        private fun loadAttachment(communication: Communication) {
            // The loading state stays until a consumer reports back; onAttachmentLoadingError
            // hides it on failure.
            itemView.findViewById<CommunicationAttachmentView>(R.id.communicationAttachment).showLoading()
            // Observed on the main thread, so both consumers run there.
            compositeDisposable.add(communicationApiService.getCommunication(communication.oid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LoadAttachmentSuccessConsumer<Communication>(this), LoadAttachmentErrorConsumer<Communication>(this)))
        }

        private fun loadFullCommunication(communication: Communication) {
            // Makes the same request as loadAttachment, but with different consumers and without
            // showing a loading state.
            compositeDisposable.add(communicationApiService.getCommunication(communication.oid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LoadCommunicationSuccessConsumer<Communication>(this), LoadCommunicationErrorConsumer<Communication>(this)))
        }

        /**
         * Voicemails and recorded calls can be played; playing marks them as read.
         */
        private fun renderMediaController(communication: Communication) {
            val mediaController = itemView.findViewById<IxrivikMediaController>(R.id.mediaController)
            // reset comes first, so a recycled controller never carries the previous row's media.
            mediaController.reset()
            if (!communication.hasRecordedAudio() && !communication.isVoicemail) {
                mediaController.visibility = View.GONE
                return
            }
            mediaController.visibility = View.VISIBLE
            mediaController.setDefaultContentColors(itemView.context.getColor(R.color.black),
                object : IxrivikMediaController.CommunicationOrientationListener {
                    override fun isCommunicationIncoming(): Boolean = communication.isIncoming
                })
            mediaController.setMessageListener(messageListener)
            if (communication.isVoicemail) {
                // Only voicemails get a button label here; recorded calls that are not voicemails
                // get none.
                mediaController.setButtonText(R.string.voicemail)
            }
            mediaController.setCommunication(communication)
            mediaController.setCallback(object : IxrivikMediaController.IxrivikMediaPlayerCallback {
                override fun onPlayPauseClicked() {}

                override fun onPlayed() {
                    // Only unread incoming items are marked. Passing true means the item counts as
                    // unread now, so it is marked read.
                    if (communication.isIncoming && !communication.isRead) {
                        markCommunicationAsRead(true, EmptyCommunicationStatusListener())
                    }
                }
            })
        }

        /**
         * Chat messages can be replied to where the server supports it; incoming communications can
         * be marked read or unread.
         */
        private fun renderButtons(communication: Communication) {
            val replyButton = itemView.findViewById<ImageView>(R.id.ivReply)
            // The reply button needs both the CHAT type and the server's support for the chat
            // concept.
            if (communication.communicationType == Communication.CommunicationType.CHAT && versionPrefs.isChatConceptSupported) {
                replyButton.visibility = View.VISIBLE
                replyButton.setOnClickListener(ReplyClickListener(this, communication))
            } else {
                replyButton.visibility = View.GONE
            }

            val markReadButton = itemView.findViewById<ImageView>(R.id.ivMarkRead)
            if (communication.isIncoming) {
                val isUnread = !communication.isRead
                markReadButton.visibility = View.VISIBLE
                // The icon shows the current state: the closed envelope when unread, the open one
                // when read. Tapping the button flips the state.
                markReadButton.setImageResource(if (isUnread) R.drawable.ic_email_grey else R.drawable.ic_email_open_grey)
                markReadButton.setOnClickListener(MarkReadClickListener(this, isUnread))
            } else {
                // Outgoing rows never show the button, so they cannot be toggled.
                markReadButton.visibility = View.GONE
            }
        }

        /**
         * An email opens the choice to view, reply or forward it; a call log the call report
         * editor; an attachment is loaded; a shortened text is loaded in full.
         */
        private fun getRowClickListener(communication: Communication): View.OnClickListener? =
            when {
                // With the email feature unavailable, email rows get no click listener at all.
                communication.communicationType == Communication.CommunicationType.EMAIL ->
                    if (Feature.EMAIL.isAvailable(capabilityPrefs)) RenderEmailContentClickListener(this) else null
                communication.communicationType == Communication.CommunicationType.CALL_LOG ->
                    View.OnClickListener {
                        // The listener is created on each bind and captures this communication.
                        // The editor's callback reaches this holder through WriteCallLogReport.
                        DialogCallReportEditor.newInstance(activity, communication)
                            .setCallback(WriteCallLogReportCallback(WriteCallLogReport()))
                            .show(activity)
                    }
                // Checked after the type cases, so an email or call log with an attachment never
                // loads it from here.
                communication.hasAttachment() -> View.OnClickListener { loadAttachment(communication) }
                // An incomplete summary makes the row load the full text only when none of the
                // cases above applies.
                !communication.isContentSummaryComplete -> View.OnClickListener { loadFullCommunication(communication) }
                else -> null
            }

        /**
         * Ties a call report edit to the row it was started from.
         */
        inner class WriteCallLogReport {
            /**
             * Exposes the holder that created this object, so the report callback can reach the
             * row and its adapter.
             */
            val viewHolder: CommunicationViewHolder
                get() = this@CommunicationViewHolder
        }
    }
}
