package com.ixrivik.android.model.notification

import android.os.Bundle
import com.google.gson.JsonParseException
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.android.model.PushedAddressable
import com.ixrivik.android.pushmessages.ChatNotificationReader
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Attachment
import com.ixrivik.restclient.model.ChatMessage
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.model.XCCChatSession
import com.ixrivik.restclient.util.IxrivikCalendarUtil
import com.ixrivik.restclient.validation.Validateable
import java.io.Serializable
import java.util.Calendar

class ChatNotification(
        val chatSessionType: XCCChatSession.ChatSessionType, val chatOid: String,
        val sessionOid: String, val clientId: String, val message: String, val date: Calendar,
        val sessionAddressable: PushedAddressable,
        val chatSender: PushedAddressable, // This is the sender of this specific chat message
        val isIncoming: Boolean, val forwarded: Boolean) : Serializable, Validateable {

    /**
     * The attachment that may be present in the push notification.
     */
    var attachment: Attachment? = null

    /**
     * Indicates whether this is a notification for a group chat message.
     *
     * @return whether this is a notification for a group chat message.
     */
    val isGroupChat: Boolean
        get() = XCCChatSession.ChatSessionType.GROUP == chatSessionType

    /**
     * User chats resolve the session addressable as a person and group chats as an object; any
     * other session type yields null, so callers must handle a missing reference.
     */
    val sessionAddressableReference: AddressableReference?
        get() = when (chatSessionType) {
            XCCChatSession.ChatSessionType.USER -> sessionAddressable.getAddressableReference(
                    AddressableType.PERSON)
            XCCChatSession.ChatSessionType.GROUP -> sessionAddressable.getAddressableReference(
                    AddressableType.OBJECT)
            else -> null
        }

    /**
     * The sender is always resolved as a person, even in a group chat where the session itself is
     * an object.
     */
    val chatSenderReference: AddressableReference
        get() = chatSender.getAddressableReference(AddressableType.PERSON)

    val chatCreatorName: String
        get() = chatSender.name

    /**
     * True when the session addressable and the sender share an oid, as in a one-to-one chat where
     * the other party sent the message.
     */
    val isSameSenderAndAddressable: Boolean
        get() = sessionAddressable.oid == chatSender.oid

    fun isChatOfMyself(oid: String) = chatSender.oid == oid

    fun isReferenceToSameChatMessage(chatMessage: ChatMessage) =
            chatMessage.isReferenceToSameChatMessage(clientId)

    /**
     * Checks if this notification belongs to the passed communication. In order to prevent
     * assumptions from being made, the date and the message is checked as well.
     *
     * @param communication the communication
     * @return whether this notification belongs to the passed communication.
     */
    fun isReferenceToSameChatMessage(communication: Communication): Boolean {
        val compareDate = communication.date
        // Dates are compared only to whole seconds, so a notification date and a communication
        // date that differ in milliseconds still count as the same message.
        val sameDate = IxrivikCalendarUtil.equalsUpToSeconds(compareDate, date)
        // The summary is tried first; the full content is read only when the summary differs, so
        // either one matching the pushed message is enough.
        var sameMessage = communication.contentSummary == message
        if (!sameMessage) {
            sameMessage = communication.contents.content == message
        }
        // Both date and text must match; a match on text alone is not taken as the same message.
        return sameDate && sameMessage
    }

    companion object {

        /**
         * May throw JsonParseException from reading the bundle.
         */
        @Throws(JsonParseException::class)
        fun getChatNotificationFromPushBundle(pushMessageBundle: Bundle): ChatNotification =
                ChatNotificationReader().getChatNotification(pushMessageBundle)
    }
}
