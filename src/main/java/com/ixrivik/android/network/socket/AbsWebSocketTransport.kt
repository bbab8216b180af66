/*
 * Base for a WebSocket connection to a url. Subclasses connect, report lifecycle events and parsed
 * messages through Listener, and send either JSON objects or raw strings.
 */
package com.ixrivik.android.network.socket

import org.json.JSONObject

abstract class AbsWebSocketTransport(protected val url: String) {
  interface Listener {
    fun onOpen()
    fun onFail()
    fun onDisconnected()
    fun onMessage(message: WebSocketMessage)
    fun onClose()
  }

  abstract fun connect(listener: Listener)
  abstract fun close()
  abstract fun isClosed(): Boolean
  abstract fun sendMessage(message: JSONObject)
  abstract fun sendMessage(message: String)
}
