package com.ixrivik.restclient.model

/**
 * Request body holding the draft (concept) text of a chat session.
 */
class ChatConcept(var text: String?)
