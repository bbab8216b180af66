/*
 * Messages arrive one at a time as ChatMessage objects through addNewChat.
 */
package com.ixrivik.android.interfaces

import com.ixrivik.restclient.model.ChatMessage

/**
 * A screen showing a chat session, to which new chat messages are added.
 */
interface IChatSessionScreen {
    fun addNewChat(newChatMessage: ChatMessage)
}
