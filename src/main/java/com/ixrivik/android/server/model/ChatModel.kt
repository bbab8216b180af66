/*
 * Gson-mapped chat payloads: each outer data class is an envelope that holds its body under the
 * JSON key object. The bodies cover concept text, message contents and chat sessions. Message
 * contents can nest a replied message of their own type. Sessions list their participants as
 * addressable references.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName
import com.ixrivik.restclient.model.IxrivikObjectType

class ChatModel {

    data class ChatConceptData(
            @SerializedName("object") val chatConceptObject: ChatConceptObject?
    )

    data class ChatConceptObject(
            @SerializedName("text") val text: String?
    )

    data class ChatContentsData(
            @SerializedName("object") val chatContentsObject: ChatContentsObject?
    )

    data class ChatContentsObject(
            @SerializedName("contents") val contents: String?,
            @SerializedName("reference") val reference: CommunicationModel.AttachmentItem?,
            @SerializedName("date") val date: String?,
            @SerializedName("incoming") val incoming: Boolean,
            @SerializedName("read") val read: Boolean,
            @SerializedName("clientId") val clientId: String?,
            @SerializedName("communication") val communication: CommunicationModel.CommunicationItem?,
            @SerializedName("forwarded") val forwarded: Boolean?,
            @SerializedName("oid") val oid: String?,
            @SerializedName("objectType") val objectType: IxrivikObjectType = IxrivikObjectType.XCCChat,
            @SerializedName("repliedMessage") val repliedMessage: ChatContentsObject?
    )

    data class ChatSessionData(
            @SerializedName("object") val chatSessionObject: ChatSessionObject?
    )

    data class ChatSessionObject(
            @SerializedName("participants") val participants: List<CommunicationModel.AddressableReference>?,
            @SerializedName("sessionType") val sessionType: String?,
            @SerializedName("commonName") val commonName: String?,
            @SerializedName("oid") val oid: String?,
            @SerializedName("objectType") val objectType: IxrivikObjectType = IxrivikObjectType.XCCChatSession
    )
}
