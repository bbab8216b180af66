/*
 * Opens a text web socket through one OkHttp client shared by every instance and relays its events
 * to a single Listener. The opened and closed flags are atomic because OkHttp's thread writes them
 * while callers read them from other threads. connect must come first: before it, webSocket is
 * null, so sendMessage only logs and close only sets the flag.
 */
package com.ixrivik.android.network.socket

import android.os.Handler
import android.os.Looper

import com.ixrivik.android.util.logging.Log

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * Web socket on OkHttp. Listener callbacks are posted to the main looper, where SignalingHandler
 * also runs its request timers. A failure before the socket opened is reported as onFail, a later
 * one as onDisconnected; a close from the server as onClose. The transport is closed after any of
 * them and after close().
 */
class WebSocketTransport(url: String) : AbsWebSocketTransport(url) {

  private val closed = AtomicBoolean()
  private val opened = AtomicBoolean()
  private val mainHandler = Handler(Looper.getMainLooper())
  private var webSocket: WebSocket? = null
  private var listener: Listener? = null

  override fun connect(listener: Listener) {
    Log.i(TAG, "connect()::")
    this.listener = listener
    webSocket = client.newWebSocket(Request.Builder().url(url).build(), SocketListener())
  }

  override fun close() {
    // getAndSet makes close run once. Only the first call sends the close frame, and a close after
    // onClosed or onFailure sends nothing, because those already set the flag.
    if (closed.getAndSet(true)) return

    Log.i(TAG, "close()::")
    webSocket?.close(NORMAL_CLOSURE, null)
  }

  override fun isClosed(): Boolean = closed.get()

  override fun sendMessage(message: JSONObject) {
    sendMessage(message.toString())
  }

  override fun sendMessage(message: String) {
    // OkHttp queues the frame; it refuses it once the socket is closing or closed.
    val sent = !closed.get() && webSocket?.send(message) == true
    if (!sent) Log.w(TAG, "sendMessage()::Not sent, socket not open: $message")
  }

  private fun post(event: (Listener) -> Unit) {
    // The listener is read when the runnable runs on the main thread, not when it is posted. If no
    // listener is set, the event is dropped.
    mainHandler.post { listener?.let(event) }
  }

  private inner class SocketListener : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
      opened.set(true)
      post { it.onOpen() }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      // Text that parseResponse turns into null is dropped without telling the listener.
      val message = WebSocketMessage.parseResponse(text) ?: return
      post { it.onMessage(message) }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      // Answers the server's close frame, which completes the closing handshake.
      webSocket.close(NORMAL_CLOSURE, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
      Log.i(TAG, "onClosed()::$code $reason")
      closed.set(true)
      post { it.onClose() }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      Log.e(TAG, "onFailure()::${t.message}")
      closed.set(true)
      // opened is set only in onOpen, so it separates a failed connection attempt from a live
      // connection that dropped.
      if (opened.get()) post { it.onDisconnected() } else post { it.onFail() }
    }
  }

  companion object {
    private const val TAG = "WebSocketTransport"
    private const val NORMAL_CLOSURE = 1000

    /**
     * Lazy and in the companion, so one client with its 30-second pings serves every transport and
     * is built only when the first socket connects.
     */
    private val client: OkHttpClient by lazy {
      OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    }
  }
}
