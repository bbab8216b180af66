/*
 * Pairs a client id with the chat session that a forward targets.
 */
package com.ixrivik.restclient.model

class ChatForward(
    var clientId: String?,
    var chatSession: ForwardChatSession?
)
