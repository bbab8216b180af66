/*
 * Builds, sends and merges chat messages for one chat session. New messages get a client id, a
 * date and sender and recipient addressees taken from the session, then go out through
 * ChatApiService on Rx. Results are observed on the Android main thread and passed to a
 * SendChatMessageListener, and each outcome is logged to analytics. Push notifications are matched
 * against the list already on screen, and a new message is added only when no entry matches. init
 * must run before a push message is merged, and setChatSession supplies the session that decides
 * both the addressees and the send target.
 */
package com.ixrivik.android.util.communication

import android.content.Context
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.IChatSessionScreen
import com.ixrivik.android.model.dto.RepliedCommunication
import com.ixrivik.android.model.notification.ChatNotification
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.ChatApiService
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.AnalyticsLabel
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.view.LoadingRecyclerView
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Addressee
import com.ixrivik.restclient.model.Addressee.AddresseeRole
import com.ixrivik.restclient.model.Attachment
import com.ixrivik.restclient.model.ChatContents
import com.ixrivik.restclient.model.ChatMessage
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.model.UnknownAddressable
import com.ixrivik.restclient.model.XCCChatSession
import com.ixrivik.restclient.model.XCCChatSession.ChatSessionType
import com.ixrivik.restclient.model.IxrivikObject
import com.ixrivik.restclient.util.IxrivikCalendarUtil
import com.ixrivik.restclient.validation.ChatMessageValidator
import com.ixrivik.restclient.validation.Validateable
import com.ixrivik.restclient.validation.ValidationException
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.Calendar
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Takes its collaborators from Koin by lazy injection and keeps the screen, the session and the
 * group addressable as mutable state shared by the send and merge paths.
 */
class ChatHandler(private val context: Context) : KoinComponent {
    /**
     * Gives the own identity: its oid prefixes client ids, isMe orders USER-session participants
     * and its addressable is the sender of outgoing messages.
     */
    val me: Me by inject()
    val analytics: IxrivikAnalytics by inject()
    val chatApiService: ChatApiService by inject()
    val communicationStatusUtil: CommunicationStatusUtil by inject()

    /**
     * Passed to initContentSummaryWithLimit for every message built here, whether it is sent from
     * this device or rebuilt from a push.
     */
    private val CONTENT_SUMMARY_LIMIT = 200
    private val EXCEPTION_HANDLER = ExceptionHandler()
    private val CHAT_MESSAGE_VALIDATOR = ChatMessageValidator()

    /**
     * Both this and addressable stay null until init is called; chatSessionScreen is then
     * dereferenced with !! when a push message adds a new chat.
     */
    private var chatSessionScreen: IChatSessionScreen? = null
    private var chatSession: XCCChatSession? = null
    private var addressable: Addressable? = null

    /**
     * Every send subscription is added here, so all of them share one container.
     */
    protected val compositeDisposable= CompositeDisposable()

    fun getChatSession(): XCCChatSession? {
        return chatSession
    }

    /**
     * A null session makes every send report a validation error and makes getParticipants return
     * an empty list.
     */
    fun setChatSession(chatSession: XCCChatSession?) {
        this.chatSession = chatSession
    }

    /**
     * Shared final step for both outgoing and push-built messages: the content summary is built
     * first, then the addressees are attached.
     */
    fun finishSendChatMessage(communication: Communication, participants: List<Addressee?>) {
        communication.initContentSummaryWithLimit(CONTENT_SUMMARY_LIMIT)
        communication.addParticipants(participants)
    }

    /**
     * When init got no addressable, falls back to an UnknownAddressable labelled with the
     * chat_group string. This is used only as the group recipient.
     */
    private val chatGroupAddressableOfCurrentChatSession: AddressableReference
        get() {

            val chatGroup =
                if (addressable != null) addressable!! else UnknownAddressable(
                    context.getString(R.string.chat_group)
                )
            return chatGroup
        }

    fun init(chatSessionScreen: IChatSessionScreen, addressable: Addressable?) {
        this.chatSessionScreen = chatSessionScreen
        this.addressable = addressable
    }

    /**
     * The lookup runs first, so a notification for a message already in the list never adds a
     * duplicate entry.
     */
    fun updateChatList(
        originalCommunicationList: List<Communication>,
        chatNotification: ChatNotification,
        loadingRecyclerView: LoadingRecyclerView?
    ) {
        if (!updateExistingChatMessage(originalCommunicationList, chatNotification, loadingRecyclerView)) {
            addNewChatFromPushMessage(chatNotification)
        }
    }

    /**
     * Looks for the message the notification refers to, newest first. A matching chat message
     * is marked as RECEIVED_SERVER.
     *
     * @return true if the notification refers to a message already in the list
     */
    private fun updateExistingChatMessage(
        presentChatMessages: List<Communication>,
        chatNotification: ChatNotification,
        listener: LoadingRecyclerView?
    ): Boolean {
        // The list is scanned from the last index down, so the most recent match is found first.
        var presentChatMessage: Communication?
        for (i in presentChatMessages.indices.reversed()) {
            presentChatMessage = presentChatMessages[i]
            // Only a ChatMessage entry has its status raised and the list refreshed. Any other
            // Communication that matches just stops the search, with no change made.
            if (presentChatMessage is ChatMessage) {
                if (chatNotification.isReferenceToSameChatMessage(presentChatMessage)) {
                    presentChatMessage.setChatStatus(ChatMessage.ChatStatus.RECEIVED_SERVER)
                    listener?.notifyDataSetChanged(false)
                    return true
                }
            } else {
                if (chatNotification.isReferenceToSameChatMessage(presentChatMessage)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Needs init to have run, because chatSessionScreen is dereferenced with !!. The message is
     * shown first and then marked as read through communicationStatusUtil.
     */
    private fun addNewChatFromPushMessage(chatNotification: ChatNotification) {
        val chatMessage = getChatMessageFromPushMessage(chatNotification)
        chatMessage.setChatStatus(ChatMessage.ChatStatus.RECEIVED_SERVER)
        chatSessionScreen!!.addNewChat(chatMessage)
        communicationStatusUtil.markCommunicationAsRead(
            chatMessage
        )
    }

    /**
     * ChangeType is Unmodified because the message already exists on the server. It is flagged as
     * read before it reaches the screen.
     */
    private fun getChatMessageFromPushMessage(chatNotification: ChatNotification): ChatMessage {
        val text = chatNotification.message
        val chatMessage = ChatMessage(chatNotification.chatOid, text)
        chatMessage.setMessage(text)
        chatMessage.setChangeType(IxrivikObject.ChangeType.Unmodified)
        chatMessage.setClientId(chatNotification.clientId)
        chatMessage.setIncoming(chatNotification.isIncoming)
        chatMessage.setForwarded(chatNotification.forwarded)
        chatMessage.setIsRead(true)
        chatMessage.setDate(chatNotification.date)

        // Add attachment
        val itemAttachment = chatNotification.attachment
        chatMessage.addAttachment(itemAttachment)
        // For push messages the notification's sender reference is passed in. Only GROUP sessions
        // use it.
        val participants = getParticipants(
            chatNotification.chatSenderReference,
            chatMessage.isIncoming
        )
        finishSendChatMessage(chatMessage, participants)
        return chatMessage
    }

    /**
     * Returns an empty list when there is no session, when the participant count does not fit the
     * session type, or when the type is neither USER nor GROUP. Session types are compared by enum
     * name.
     */
    private fun getParticipants(
        chatSender: AddressableReference,
        isIncoming: Boolean
    ): List<Addressee> {
        val participants = ArrayList<Addressee>()
        if (chatSession == null) return participants
        val chatParticipants = chatSession!!.participants
        val sessionType = chatSession!!.sessionType.name
        if (sessionType == ChatSessionType.USER.name) {
            // A USER session must hold exactly two participants; any other count yields no
            // addressees.
            if (chatParticipants.size != 2) return participants
            // participant0 ends up as the other party, participant1 as the own user
            var participant0 = chatParticipants[0]
            val participant1: AddressableReference
            // With participants [other, me], isMe(other) is false, so participant1 becomes other
            // and participant0 becomes me. With [me, other], participant0 stays me and
            // participant1 is other. In both cases participant0 is the own user.
            if (me.isMe(participant0)) {
                participant1 = chatParticipants[1]
            } else {
                participant1 = participant0
                participant0 = chatParticipants[1]
            }
            // Incoming gives the own user rtTo and the other party rtFrom; outgoing reverses the
            // roles. The chatSender argument is not read in this branch.
            if (isIncoming) {
                participants.add(
                    getAddressee(
                        participant0 as AddressableReference,
                        AddresseeRole.rtTo
                    )
                )
                participants.add(
                    getAddressee(
                        participant1,
                        AddresseeRole.rtFrom
                    )
                )
            } else {
                participants.add(
                    getAddressee(
                        participant0 as AddressableReference,
                        AddresseeRole.rtFrom
                    )
                )
                participants.add(
                    getAddressee(
                        participant1,
                        AddresseeRole.rtTo
                    )
                )
            }
        } else if (sessionType == ChatSessionType.GROUP.name) {
            // A GROUP session must list exactly one participant. The sender is the notification's
            // sender for incoming messages and the own user for outgoing ones, and the recipient
            // is always the group addressable.
            if (chatParticipants.size != 1) return participants

            //From
            if (isIncoming) {
                participants.add(getAddressee(chatSender, AddresseeRole.rtFrom))
            } else {
                participants.add(
                    getAddressee(
                        me.addressable,
                        AddresseeRole.rtFrom
                    )
                )
            }

            //To
            participants.add(
                getAddressee(
                    chatGroupAddressableOfCurrentChatSession,
                    AddresseeRole.rtTo
                )
            )
        }
        return participants
    }

    /**
     * Copies the reference's oid and common name into a new Addressee with the given role.
     */
    private fun getAddressee(
        addressable: AddressableReference,
        addresseeRole: AddresseeRole
    ): Addressee {
        val addressee = Addressee(addressable.oid, addresseeRole, "", addressable)
        addressee.setCommonName(addressable.commonName)
        return addressee
    }

    /**
     * Plain-text entry point: builds a full outgoing message and hands it to the private sender.
     */
    fun sendChatMessage(
        context: Context,
        chatMessageText: String,
        repliedCommunication: RepliedCommunication?,
        sendChatMessageListener: SendChatMessageListener
    ) {
        sendChatMessage(
            context,
            createFullNewChatMessage(chatMessageText),
            repliedCommunication,
            sendChatMessageListener
        )
    }

    /**
     * Same as the text overload, except that the attachment is added to the built message before
     * it is sent.
     */
    fun sendChatMessage(
        context: Context,
        comment: String,
        attachment: Attachment,
        repliedCommunication: RepliedCommunication?,
        sendChatMessageListener: SendChatMessageListener
    ) {
        val newChatMessage = createFullNewChatMessage(comment)
        newChatMessage.addAttachment(attachment)
        sendChatMessage(context, newChatMessage, repliedCommunication, sendChatMessageListener)
    }

    /**
     * The length check runs before anything else, so a too-long message is rejected without its
     * status changing and without a network call.
     */
    private fun sendChatMessage(
        context: Context,
        newChatMessage: ChatMessage,
        replyCommunication: RepliedCommunication?,
        sendChatMessageListener: SendChatMessageListener
    ) {
        if (newChatMessage.isMessageTooLong) {
            val error = context.getString(R.string.error_message_send_chat_too_long)
            sendChatMessageListener.onSendChatMessageValidationError(error)
            return
        }

        newChatMessage.setChatStatus(ChatMessage.ChatStatus.SENDING)
        // Decides only which analytics event the success or error path logs.
        val isAttachmentBased =
            newChatMessage.hasAttachment() || newChatMessage.hasInlineAttachment()
        // Without a session nothing is sent, even for a reply. The listener gets the
        // not_available_for_x_chat string with "user" filled in.
        if (chatSession != null) {
            // The request body carries only the client id, the text and at most one attachment.
            val sentChatMessage = ChatContents()
            sentChatMessage.clientId = newChatMessage.getClientId()
            val comment = newChatMessage.contents
            sentChatMessage.text = comment.getContent()
            // Only the attachment at index 0 goes to the server; any further attachments are left
            // out of the request.
            if (newChatMessage.attachments.size > 0) {
                sentChatMessage.attachment = newChatMessage.attachments[0] as Attachment
            }

            // A reply is posted against the replied communication's oid rather than the session
            // oid, but it still needs a session to be set.
            if (replyCommunication != null) {
                compositeDisposable.addAll(
                    chatApiService.replyToChatMessage(replyCommunication.oid, sentChatMessage)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { chatMessage: ChatMessage ->
                            onMessageSent(
                                chatMessage,
                                newChatMessage,
                                replyCommunication,
                                isAttachmentBased,
                                sendChatMessageListener
                            )
                            },
                    {throwable:Throwable ->  onMessageSentError(throwable, isAttachmentBased, sendChatMessageListener)})
                )
            } else {
                compositeDisposable.addAll(
                    chatApiService.sendChat(chatSession!!.oid, sentChatMessage)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { chatMessage ->
                                onMessageSent(
                                    chatMessage,
                                    newChatMessage,
                                    null,
                                    isAttachmentBased,
                                    sendChatMessageListener
                                )
                            },
                            {throwable ->  onMessageSentError(throwable, isAttachmentBased, sendChatMessageListener) })
                )
            }
        } else {
            val method = context.getString(R.string.not_available_for_x_chat, "user")
            sendChatMessageListener.onSendChatMessageValidationError(method)
        }
    }

    /**
     * Takes the server's copy of the message and restores the local state the server does not
     * return: the reply link and the attachment data.
     */
    private fun onMessageSent(
        chatMessage: ChatMessage,
        newChatMessage: ChatMessage,
        replyCommunication: RepliedCommunication?,
        isAttachmentBased: Boolean,
        sendChatMessageListener: SendChatMessageListener
    ) {
        chatMessage.setChatStatus(ChatMessage.ChatStatus.SENDING) //SENDING until push notification is back
        chatMessage.setIncoming(false) //Go back to default as sent by this device

        chatMessage.setRepliedCommunication(replyCommunication)

        // Preserve attachment binary data (that isn't sent back from the server)
        var newAtt: Attachment
        var originalAtt: Attachment
        // Attachments are paired by commonName. Each server attachment whose name equals a local
        // one takes that local one's base64 contents.
        for (i in chatMessage.attachments.indices) {
            newAtt = chatMessage.attachments[i]
            for (j in newChatMessage.attachments.indices) {
                originalAtt = newChatMessage.attachments[j]
                if (newAtt.commonName.contentEquals(originalAtt.commonName)) {
                    newAtt.contentsB64String = originalAtt.contentsB64String
                }
            }
        }
        // After the copy loop, the server message takes the local attachment list.
        chatMessage.setAttachments(newChatMessage.attachments)
        // The listener is told of success only if the local message passes ChatMessageValidator.
        // On failure the validation error is logged and reported, no listener callback runs, and
        // analytics still records the send.
        if (isValid(newChatMessage)) sendChatMessageListener.onSendChatMessageSuccess(
            chatMessage
        )
        analytics.logEvent(
            if (isAttachmentBased) AnalyticsEvent.SEND_CHAT_ATTACHMENT else AnalyticsEvent.SEND_CHAT_MESSAGE,
            AnalyticsLabel.SUCCESS,
            true
        )
    }

    /**
     * Wraps any throwable with asRetrofitException before it reaches the listener. Analytics logs
     * the same event and label as on success, with false as the last argument.
     */
    private fun onMessageSentError(
        throwable: Throwable,
        isAttachmentBased: Boolean,
        sendChatMessageListener: SendChatMessageListener
    ) {
        val retrofitException = asRetrofitException(throwable)
        sendChatMessageListener.onSendMessageError(retrofitException)
        analytics.logEvent(
            if (isAttachmentBased) AnalyticsEvent.SEND_CHAT_ATTACHMENT else AnalyticsEvent.SEND_CHAT_MESSAGE,
            AnalyticsLabel.SUCCESS,
            false
        )
    }

    /**
     * Turns a ValidationException into false after logging and reporting it. Any other exception
     * type propagates to the caller.
     */
    private fun isValid(newChatMessage: ChatMessage): Boolean {
        try {
            CHAT_MESSAGE_VALIDATOR.validate(newChatMessage)
            return true
        } catch (e: ValidationException) {
            EXCEPTION_HANDLER.logAndReport(e)
        }
        return false
    }

    /**
     * Outgoing messages are marked Created, not incoming and already read, and are dated today.
     * Their participants are resolved with the own user as sender.
     */
    fun createFullNewChatMessage(chatMessageText: String): ChatMessage {
        val sendDate = IxrivikCalendarUtil.getCalendarOfToday()
        val newChatMessage = ChatMessage(chatMessageText)
        newChatMessage.setChangeType(IxrivikObject.ChangeType.Created)
        newChatMessage.setClientId(getClientId(sendDate))
        newChatMessage.setIncoming(false)
        newChatMessage.setIsRead(true) //self sent messages are always read
        newChatMessage.setDate(sendDate)
        val participants = getParticipants(
            me.addressable,
            newChatMessage.isIncoming
        )
        finishSendChatMessage(newChatMessage, participants)
        return newChatMessage
    }

    /**
     * Callbacks for one send attempt: success with the server's message, a user-facing error
     * string for local rejections, or a RetrofitException for failed requests.
     */
    interface SendChatMessageListener {
        fun onSendChatMessageSuccess(newChatMessage: ChatMessage)
        fun onSendChatMessageValidationError(error: String?)
        fun onSendMessageError(retrofitException: RetrofitException)
    }

    /**
     * Joins the own oid and the send time in milliseconds, so oid "u1" at 12345 ms gives
     * "u1_12345". Two messages created by one user in the same millisecond get the same id.
     */
    private fun getClientId(sendDate: Calendar): String {
        return me.oid + "_" + sendDate.timeInMillis
    }
}
