/*
 * Converts server response models for communications, chats, contacts and attachments into the
 * REST client's model objects. convertToCommunication maps one item field by field, and
 * convertToFullResponseCommunication reuses it for every item in a list while also copying HATEOAS
 * links and paging ids into a FullResponse. The contact list converter has the same shape but
 * hands each item to AddressableApiUtils. The single-item converters reject a null argument
 * through require, which throws IllegalArgumentException, while the list converters turn a null
 * response into no links, null paging ids and an empty data list.
 */
package com.ixrivik.android.server.util

import com.ixrivik.android.model.dto.RepliedCommunication
import com.ixrivik.android.server.model.ChatModel
import com.ixrivik.android.server.model.CommunicationModel
import com.ixrivik.restclient.core.HATEOASLink
import com.ixrivik.restclient.core.HATEOASRelation
import com.ixrivik.restclient.core.HTTPMethod
import com.ixrivik.restclient.core.RESTList
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Addressee
import com.ixrivik.restclient.model.Attachment
import com.ixrivik.restclient.model.ChatMessage
import com.ixrivik.restclient.model.Comment
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.model.Contact
import com.ixrivik.restclient.model.XCCChatSession
import com.ixrivik.restclient.model.response.FullResponse
import com.ixrivik.restclient.util.IxrivikApiDateConverter

object CommunicationApiUtil {
    /**
     * The item's object type string selects the Communication type, and its commonName is later
     * reused as the name of any nested chat session.
     */
    fun convertToCommunication(communicationItem: CommunicationModel.CommunicationItem?): Communication {
        require(communicationItem != null)

        // create the communication
        val communication = Communication(communicationItem.oid, Communication.getCommunicationType(communicationItem.objectType), communicationItem.commonName).apply {
            subject = communicationItem.subject
            date = IxrivikApiDateConverter.getCalendarFromIxrivikApiString(communicationItem.date, false)
            isRetrieved = communicationItem.retrieved
            isRead = communicationItem.displayed
            contentSummary = communicationItem.contentSummary
            contentSummaryComplete = communicationItem.contentSummaryIsComplete

            // participants
            val participants = communicationItem.participants
            // A null participant list becomes an empty ArrayList, so participants is always
            // assigned. An addressable reference is built only when the participant has one;
            // otherwise null is passed.
            participants?.map { participantObject ->
                Addressee(participantObject.oid, participantObject.role, participantObject.address, participantObject.commonName,
                        participantObject.addressable?.let { addressableObject -> AddressableReference(addressableObject.oid, AddressableReference.getAddressableType(addressableObject.objectType), addressableObject.commonName) })
            }.orEmpty().let { this.participants = ArrayList(it) }

            // attachments
            val attachments = communicationItem.attachments
            // Only the thumbnail is carried over here. Full attachment contents come through
            // convertToAttachment instead.
            attachments?.map { attachmentObject ->
                Attachment(attachmentObject.oid, attachmentObject.commonName, attachmentObject.originalLocation, attachmentObject.mimeType, attachmentObject.size, "").apply {
                    thumbnailB64String = attachmentObject.thumbnailB64String
                }
            }.orEmpty().let { this.attachments = ArrayList(it) }

            // contents
            communicationItem.contents?.let { contentsObject -> Comment(contentsObject.oid, contentsObject.content) }?.let { contents = it }

            // fill optional fields
            communicationItem.durationSec?.let { this.durationSec = it.toInt() }
            // Each optional field is assigned only when the server sent it, so an absent value
            // leaves the Communication's own default in place rather than writing null.
            communicationItem.status?.let { this.status = Communication.CommunicationStatus.fromString(it) }
            communicationItem.incoming?.let { this.isIncoming = it }
            communicationItem.flagged?.let { this.isFlagged = it }
            communicationItem.forwarded?.let { this.isForwarded = it }
            communicationItem.hasAttachment?.let { this.setHasAttachment(it) }
            communicationItem.hasInlineAttachment?.let { this.setHasInlineAttachment(it) }
            communicationItem.voicemail?.let { this.setIsVoicemail(it) }
            communicationItem.voicemailIsHeard?.let { this.isVoicemailIsHeard = it }
            communicationItem.chatSessionType?.let { chatSessionType = it }
            communicationItem.readByReceiver?.let { this.readByReceiver = it }
            communicationItem.deliveredToReceiver?.let { this.deliveredToReceiver = it }
            // The session takes its name from the communication, not from the session object. When
            // chatSessionType is missing, the type falls back to UNKNOWN.
            communicationItem.chatSession?.let { sessionObject -> XCCChatSession(sessionObject.oid, communicationItem.commonName, communicationItem.chatSessionType
                    ?: XCCChatSession.ChatSessionType.UNKNOWN) }?.let { chatSession = it }
            // A replied-to reference is set only when both oid and commonName are present. If
            // either one is null, repliedCommunication is left untouched.
            communicationItem.original?.let { original -> if (original.oid != null && original.commonName != null) RepliedCommunication(original.oid, original.commonName) else null }?.let { repliedCommunication = it }
        }

        return communication
    }

    /**
     * Builds a paged FullResponse in which each data entry passes through convertToCommunication,
     * so a null communicationItem inside the list makes require throw.
     */
    fun convertToFullResponseCommunication(response: CommunicationModel.GetCommunicationFullResponse?): FullResponse<List<Communication>> {
        val fullResponse = FullResponse<List<Communication>>()

        // links
        val hateaosLinks = response?.meta?.links?.map { linkObject -> HATEOASLink(HATEOASRelation.fromString(linkObject.rel), linkObject.href, HTTPMethod.fromString(linkObject.method), null) }
                ?: emptyList()
        // Copies the mapped links into an array of the same size and order. For example, three
        // link objects give links[0..2].
        val links = Array(hateaosLinks.size) { hateaosLinks[it] }
        fullResponse.meta.links = links

        // paging
        fullResponse.meta.paging = RESTList.Paging(response?.meta?.paging?.previousId, response?.meta?.paging?.nextId)

        // get the communications
        val communications = response?.data?.map { communicationObject -> convertToCommunication(communicationObject.communicationItem) }
                ?: emptyList()
        // A null response or a null data list yields an empty list, never null.
        fullResponse.data = communications

        return fullResponse
    }

    /**
     * Mirrors convertToFullResponseCommunication for contacts, with item conversion left to
     * AddressableApiUtils.convertContactWith.
     */
    fun convertToFullResponseContact(response: CommunicationModel.GetContactFullResponse?): FullResponse<List<Contact>> {
        val fullResponse = FullResponse<List<Contact>>()

        // links
        val hateaosLinks = response?.meta?.links?.map { linkObject -> HATEOASLink(HATEOASRelation.fromString(linkObject.rel), linkObject.href, HTTPMethod.fromString(linkObject.method), null) }
                ?: emptyList()
        val links = Array(hateaosLinks.size) { hateaosLinks[it] }
        fullResponse.meta.links = links

        // paging
        fullResponse.meta.paging = RESTList.Paging(response?.meta?.paging?.previousId, response?.meta?.paging?.nextId)

        // get the contacts
        val contacts = response?.data?.map { contactObject -> AddressableApiUtils.convertContactWith(contactObject) }
                ?: emptyList()
        fullResponse.data = contacts

        return fullResponse
    }

    fun convertToChatMessage(chatModel: ChatModel.ChatContentsObject?): ChatMessage {
        require(chatModel != null)

        // create the message, preferring the oid of the nested communication
        val message = ChatMessage(chatModel.communication?.oid ?: chatModel.oid, chatModel.contents).apply {
            // The raw contents text fills message, subject and contentSummary alike, so chat
            // messages show the same text in each of these places.
            this.message = chatModel.contents
            this.subject = chatModel.contents
            this.contentSummary = chatModel.contents
            this.date = IxrivikApiDateConverter.getCalendarFromIxrivikApiString(chatModel.date, false)
            this.isIncoming = chatModel.incoming
            this.setIsRead(chatModel.read)
            this.clientId = chatModel.clientId

            // attachment
            chatModel.reference?.let { attachmentObject ->
                attachments.add(Attachment(attachmentObject.oid, attachmentObject.commonName, attachmentObject.originalLocation, attachmentObject.mimeType, attachmentObject.size, "").apply {
                    thumbnailB64String = attachmentObject.thumbnailB64String
                })
                // Both attachment flags are set only when a reference exists. Without one, the
                // attachment list and flags keep their defaults.
                setHasAttachment(true)
                setHasInlineAttachment(true)
            }
        }

        return message
    }

    /**
     * The session type is parsed from the sessionType string, and a null participant list becomes
     * an empty ArrayList.
     */
    fun convertToChatSession(chatSessionObject: ChatModel.ChatSessionObject?): XCCChatSession {
        require(chatSessionObject != null)

        // create the session
        val session = XCCChatSession(chatSessionObject.oid, chatSessionObject.commonName, XCCChatSession.ChatSessionType.fromString(chatSessionObject.sessionType)).apply {
            // participants
            chatSessionObject.participants?.map { participantObject ->
                AddressableReference(participantObject.oid, AddressableReference.getAddressableType(participantObject.objectType), participantObject.commonName)
            }.orEmpty().let { participants = ArrayList(it) }
        }

        return session
    }

    fun convertToAttachment(attachment: CommunicationModel.AttachmentObject?): Attachment {
        require(attachment != null)

        // Unlike the attachments built inside communications and chat messages, this one carries
        // the base64 contents string from the response.
        return Attachment(attachment.oid, attachment.commonName, attachment.originalLocation, attachment.mimeType, attachment.size, attachment.contentsB64String)
    }
}
