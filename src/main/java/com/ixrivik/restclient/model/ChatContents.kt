/*
 * Mutable payload of a chat message: optional text, an attachment, a forwarded communication and a
 * client id, all null until set.
 */
package com.ixrivik.restclient.model

import com.ixrivik.restclient.validation.Validateable

class ChatContents : IxrivikObject(), Validateable {
     var forwardedMessage: Communication? = null
     var clientId: String? = null
     var text: String? = null
     var attachment: Attachment? = null

    override fun toString(): String {
        return "ForwardChatMessage{" +
                "forwardedMessage=" + forwardedMessage +
                ", clientId='" + clientId + '\'' +
                '}'
    }
}
