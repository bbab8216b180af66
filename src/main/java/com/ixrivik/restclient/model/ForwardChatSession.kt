/*
 * Refers to a chat session solely by its mutable oid.
 */
package com.ixrivik.restclient.model

class ForwardChatSession(var oid: String?)
