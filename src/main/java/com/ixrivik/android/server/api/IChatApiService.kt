/*
 * Declares the Retrofit requests for chat: fetching an addressable's chat session, reading and
 * replacing a chat's concept, sending, replying to and forwarding messages, sending SMS,
 * signalling typing and requesting websocket data.
 */
package com.ixrivik.android.server.api

import com.ixrivik.android.server.model.ChatModel
import com.ixrivik.android.server.model.SettingsModel
import com.ixrivik.restclient.model.ChatConcept
import com.ixrivik.restclient.model.ChatContents
import com.ixrivik.restclient.model.ChatForward
import com.ixrivik.restclient.model.SMSMessage
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Low level HTTP calls for accessing the IxrivikServer's chats API.
 */
internal interface IChatApiService {
    @GET("addressables/{oid}/chat")
    fun getChatSession(@Path("oid") oid: String): Single<ChatModel.ChatSessionData>

    @GET("chats/{oid}/concept")
    fun getChatConcept(@Path("oid") oid: String): Single<ChatModel.ChatConceptData>

    /**
     * The PUT replaces the stored concept with the given ChatConcept as a whole, and only
     * completion is reported.
     */
    @PUT("chats/{oid}/concept")
    fun putChatConcept(@Path("oid") oid: String,
                       @Body patch: ChatConcept): Completable

    @POST("chats/{oid}/messages")
    fun sendChatMessage(
            @Path("oid") oid: String,
            @Body chatContents: ChatContents): Single<ChatModel.ChatContentsData>

    /**
     * Replies and forwards go under communications/chat/{oid} instead of chats/{oid}, and
     * forwarding takes a ChatForward body; like sendChatMessage, both return the created
     * ChatContentsData.
     */
    @POST("communications/chat/{oid}/reply")
    fun replyToChatMessage(@Path("oid") oid: String,
                           @Body chatContents: ChatContents): Single<ChatModel.ChatContentsData>

    @POST("communications/chat/{oid}/forward")
    fun forwardChat(@Path("oid") oid: String,
                    @Body chatContents: ChatForward): Single<ChatModel.ChatContentsData>

    @POST("communications/sms")
    fun sendSMS(@Body sms: SMSMessage): Completable

    @POST("chats/{oid}/is_typing")
    fun setChatIsTyping(@Path("oid") oid: String): Completable

    /**
     * A POST with no body that still returns a value, wrapped in StringData.
     */
    @POST("me/websocket")
    fun websocket(): Single<SettingsModel.StringData>

}
