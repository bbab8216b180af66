/*
 * Declares the Gson-annotated data classes that JSON response bodies about communications, drafts,
 * contacts and attachments map onto, each property bound to a JSON key by @SerializedName. A list
 * response keeps its entries under "data": each CommunicationObject wraps one CommunicationItem,
 * which links to participant, attachment, contents and chat-session records. The full responses
 * add a "meta" block that pairs link descriptors with paging ids. Several classes give objectType
 * a default IxrivikObjectType, and Kotlin applies it only when a caller leaves that argument out.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName
import com.ixrivik.restclient.model.Addressee
import com.ixrivik.restclient.model.XCCChatSession
import com.ixrivik.restclient.model.IxrivikObjectType

/**
 * Has no members of its own and only groups the nested classes; they are not inner classes, so
 * each can be built without a CommunicationModel instance.
 */
class CommunicationModel {

    /**
     * Holds only the "data" list with no "meta", so a caller of this shape gets no paging ids.
     */
    data class GetDraftsListResponse(
            @SerializedName("data") val data: List<CommunicationObject>?
    )

    /**
     * Has the same "data" entries as the drafts response plus "meta"; both are nullable, so a
     * caller must handle a body with either key missing.
     */
    data class GetCommunicationFullResponse(
            @SerializedName("data") val data: List<CommunicationObject>?,
            @SerializedName("meta") val meta: MetaObject?
    )

    /**
     * Shares the MetaObject shape with the communication response, but its "data" entries are
     * ContactsModel rather than CommunicationObject.
     */
    data class GetContactFullResponse(
            @SerializedName("data") val data: List<ContactsModel>?,
            @SerializedName("meta") val meta: MetaObject?
    )

    /**
     * Keeps link descriptors and paging ids apart; either can be null on its own.
     */
    data class MetaObject(
            @SerializedName("links") val links: List<LinksObject>?,
            @SerializedName("paging") val paging: PagingObject?
    )

    /**
     * Both ids are nullable strings, so any missing id arrives as null.
     */
    data class PagingObject(
            @SerializedName("previousId") val previousId: String?,
            @SerializedName("nextId") val nextId: String?
    )

    /**
     * Every property is non-null in Kotlin, unlike the nullable properties of the other classes
     * here.
     */
    data class LinksObject(
            @SerializedName("rel") val rel: String,
            @SerializedName("href") val href: String,
            @SerializedName("method") val method: String
    )

    /**
     * Maps the JSON key "object" to the Kotlin name communicationItem, so a rename on either side
     * must keep this annotation in step.
     */
    data class CommunicationObject(
            @SerializedName("object") val communicationItem: CommunicationItem?
    )

    /**
     * This is a combination of all fields, get a response from the server if it has all. So be careful with it.
     * This fields Accessibility is also set to private. Use the getter.
     */
    data class CommunicationItem(
            @SerializedName("subject") val subject: String?,
            @SerializedName("date") val date: String?,
            @SerializedName("retrieved") val retrieved: Boolean,
            @SerializedName("displayed") val displayed: Boolean,
            @SerializedName("contentSummary") val contentSummary: String?,
            @SerializedName("contentSummaryIsComplete") val contentSummaryIsComplete: Boolean,
            @SerializedName("participants") val participants: List<ParticipantItem>?,
            @SerializedName("attachments") val attachments: List<AttachmentItem>?,

            @SerializedName("commonName") val commonName: String?,
            @SerializedName("oid") val oid: String?,
            @SerializedName("objectType") val objectType: IxrivikObjectType = IxrivikObjectType.Communication,

            //specific fields

            @SerializedName("contents") val contents: ContentsItem?,
            @SerializedName("durationSec") val durationSec: Int?,
            @SerializedName("status") val status: String?,
            @SerializedName("incoming") val incoming: Boolean?,
            @SerializedName("flagged") val flagged: Boolean?,
            @SerializedName("forwarded") val forwarded: Boolean?,
            @SerializedName("hasAttachment") val hasAttachment: Boolean?,
            @SerializedName("hasInlineAttachment") val hasInlineAttachment: Boolean?,

            @SerializedName("voicemail") val voicemail: Boolean?,
            @SerializedName("voicemailIsHeard") val voicemailIsHeard: Boolean?,
            @SerializedName("isConferenceCall") val isConferenceCall: Boolean?,
            @SerializedName("callId") val callId: String?,
            @SerializedName("callFlowId") val callFlowId: String?,
            @SerializedName("phone") val phone: String?,
            @SerializedName("callAnswerTime") val callAnswerTime: String?,
            @SerializedName("callAnswerTimeSec") val callAnswerTimeSec: Int?,
            @SerializedName("onHoldDuration") val onHoldDuration: Int?,
            @SerializedName("callEndTime") val callEndTime: String?,
            @SerializedName("trunk") val trunk: String?,

            @SerializedName("permissions") val permissions: String?,
            @SerializedName("chatSessionType") val chatSessionType: XCCChatSession.ChatSessionType?,
            @SerializedName("chatSession") val chatSession: ChatSession?,

            @SerializedName("wrapUpTime") val wrapUpTime: Int?,

            @SerializedName("original") val original: CommunicationItem?,

            @SerializedName("deliveredToReceiver") val deliveredToReceiver: String?,
            @SerializedName("readByReceiver") val readByReceiver: String?

    )

    /**
     * Points to a chat session by oid only; objectType falls back to XCCChatSession when Kotlin
     * code leaves it out.
     */
    data class ChatSession(
            @SerializedName("oid") val oid: String?,
            @SerializedName("objectType") val objectType: IxrivikObjectType = IxrivikObjectType.XCCChatSession
    )

    /**
     * Holds a content string with its contentType label; objectType falls back to Comment.
     */
    data class ContentsItem(
            @SerializedName("content") val content: String?,
            @SerializedName("contentType") val contentType: String?,
            @SerializedName("oid") val oid: String?,
            @SerializedName("objectType") val objectType: IxrivikObjectType = IxrivikObjectType.Comment
    )

    /**
     * role reuses Addressee.AddresseeRole from the rest client, and addressable nests an
     * AddressableReference that carries its own oid and objectType.
     */
    data class ParticipantItem(
            @SerializedName("commonName") val commonName: String?,
            @SerializedName("role") val role: Addressee.AddresseeRole?,
            @SerializedName("address") val address: String?,
            @SerializedName("addressable") val addressable: AddressableReference?,
            @SerializedName("oid") val oid: String?,
            @SerializedName("addresseeLabel") val addresseeLabel: String?,
            @SerializedName("iconId") val iconId: String?,
            @SerializedName("objectType") val objectType: IxrivikObjectType = IxrivikObjectType.Addressee
    )

    /**
     * Unlike AttachmentObject, this carries thumbnail fields and no contentsB64String; size is a
     * non-null Int, while the other scalars are nullable.
     */
    data class AttachmentItem(
            @SerializedName("originalLocation") val originalLocation: String?,
            @SerializedName("mimeType") val mimeType: String?,
            @SerializedName("size") val size: Int,
            @SerializedName("commonName") val commonName: String?,
            @SerializedName("oid") val oid: String?,
            @SerializedName("objectType") val objectType: IxrivikObjectType = IxrivikObjectType.Attachment,

            @SerializedName("hasThumbnail") val hasThumbnail: Boolean?,
            @SerializedName("thumbnailB64String") val thumbnailB64String: String?
    )

    /**
     * objectType falls back to Person, which differs from the Addressee default of the
     * ParticipantItem that holds this reference.
     */
    data class AddressableReference(
            @SerializedName("iconId") val iconId: String?,
            @SerializedName("commonName") val commonName: String?,
            @SerializedName("oid") val oid: String?,
            @SerializedName("objectType") val objectType: IxrivikObjectType = IxrivikObjectType.Person
    )

    /**
     * Like CommunicationObject, this maps the JSON key "object", here to the name attachment.
     */
    data class AttachmentResponse(
            @SerializedName("object") val attachment: AttachmentObject?
    )

    /**
     * Has the same shape as AttachmentItem but swaps the thumbnail fields for contentsB64String;
     * size stays a non-null Int.
     */
    data class AttachmentObject(
            @SerializedName("originalLocation") val originalLocation: String?,
            @SerializedName("mimeType") val mimeType: String?,
            @SerializedName("contentsB64String") val contentsB64String: String?,
            @SerializedName("size") val size: Int,
            @SerializedName("commonName") val commonName: String?,
            @SerializedName("oid") val oid: String?,
            @SerializedName("objectType") val objectType: IxrivikObjectType = IxrivikObjectType.Attachment
    )
}
