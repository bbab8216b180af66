/*
 * Wraps the chat endpoints of IChatApiService as Rx streams. Each method passes its arguments
 * straight to the matching api call and moves the subscription onto the io scheduler. Where the
 * response carries an object, the method maps it through CommunicationApiUtil into the app's
 * model. No state is kept between calls, nothing runs until a caller subscribes, and errors from
 * the api reach the subscriber unchanged.
 */
package com.ixrivik.android.server.service

import com.ixrivik.android.server.BaseApiService
import com.ixrivik.android.server.api.IChatApiService
import com.ixrivik.android.server.util.CommunicationApiUtil
import com.ixrivik.restclient.model.ChatConcept
import com.ixrivik.restclient.model.ChatContents
import com.ixrivik.restclient.model.ChatForward
import com.ixrivik.restclient.model.ChatMessage
import com.ixrivik.restclient.model.SMSMessage
import com.ixrivik.restclient.model.XCCChatSession
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Chat and SMS calls, each subscribed on the io scheduler; observing elsewhere is left to the caller.
 */
class ChatApiService internal constructor(private val api: IChatApiService) : BaseApiService() {

    /**
     * The chat session with an addressable, looked up by the addressable's oid.
     */
    fun getChatSession(addressableOid: String): Single<XCCChatSession> =
            api.getChatSession(addressableOid)
                    .subscribeOn(Schedulers.io())
                    .map { CommunicationApiUtil.convertToChatSession(it.chatSessionObject) }

    /**
     * The draft text stored on the server for a session; no draft gives an empty text.
     */
    fun getChatConcept(sessionOid: String): Single<String> =
            api.getChatConcept(sessionOid)
                    .subscribeOn(Schedulers.io())
                    .map { it.chatConceptObject?.text.orEmpty() }

    /**
     * Stores the draft for the session; the Completable gives no value back, only completion or an
     * error.
     */
    fun putChatConcept(sessionOid: String, chatConcept: ChatConcept): Completable =
            api.putChatConcept(sessionOid, chatConcept)
                    .subscribeOn(Schedulers.io())

    /**
     * Sent to the session as a whole; the response's chatContentsObject is converted into the
     * ChatMessage the caller receives.
     */
    fun sendChat(sessionOid: String, chatContents: ChatContents): Single<ChatMessage> =
            api.sendChatMessage(sessionOid, chatContents)
                    .subscribeOn(Schedulers.io())
                    .map { CommunicationApiUtil.convertToChatMessage(it.chatContentsObject) }

    /**
     * A reply is addressed by the oid of the message replied to, not by the session.
     */
    fun replyToChatMessage(messageOid: String, chatContents: ChatContents): Single<ChatMessage> =
            api.replyToChatMessage(messageOid, chatContents)
                    .subscribeOn(Schedulers.io())
                    .map { CommunicationApiUtil.convertToChatMessage(it.chatContentsObject) }

    /**
     * Like a reply, a forward is addressed by the oid of the message being forwarded, and its
     * response is mapped the same way as in sendChat.
     */
    fun forwardChat(messageOid: String, chatForward: ChatForward): Single<ChatMessage> =
            api.forwardChat(messageOid, chatForward)
                    .subscribeOn(Schedulers.io())
                    .map { CommunicationApiUtil.convertToChatMessage(it.chatContentsObject) }

    /**
     * Not tied to any chat session; only completion or an error comes back.
     */
    fun sendSMS(smsMessage: SMSMessage): Completable =
            api.sendSMS(smsMessage)
                    .subscribeOn(Schedulers.io())

    /**
     * Marks the user as typing in the given session; as a Completable it has no result to map.
     */
    fun setUserIsTyping(sessionOid: String): Completable =
            api.setChatIsTyping(sessionOid)
                    .subscribeOn(Schedulers.io())

    /**
     * The URL of the web socket the server opens for this session of the app.
     */
    fun webSocket(): Single<String> =
            api.websocket()
                    .subscribeOn(Schedulers.io())
                    .map { it.value }
}
