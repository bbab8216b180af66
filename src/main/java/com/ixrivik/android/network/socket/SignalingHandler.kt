/*
 * Turns a WebSocket transport into a request/response signaling channel with per-request timeouts.
 * On construction it registers itself as the transport's listener, then relays lifecycle events to
 * its own Listener and routes each incoming message by kind. request() returns a Single that, when
 * subscribed, sends a message and parks its emitter in pendingRequests under the request id. A
 * matching Response or the main-looper timeout removes that entry and settles the Single.
 */
package com.ixrivik.android.network.socket

import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.ixrivik.android.model.NotificationRequest
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.json.GsonIxrivik

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter

import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

class SignalingHandler(private val transport: AbsWebSocketTransport, private val listener: Listener) : AbsWebSocketTransport.Listener {

  interface Listener {
    fun onOpen()
    fun onFail()
    fun onDisconnected()
    fun onNotification(notification: WebSocketMessage.Notification)
    fun onChatNotification(notification : WebSocketMessage.ChatNotification)
    fun onRequest()
    fun onClose()
  }

  /**
   * Set by close() or onClose() and never cleared, so every transport callback after that is
   * ignored; getAndSet on both paths lets listener.onClose fire at most once from them.
   */
  private val closed: AtomicBoolean = AtomicBoolean()
  private val connected: AtomicBoolean = AtomicBoolean()

  private val pendingRequests = HashMap<Long, PendingRequest>()
  /**
   * Timeouts are posted to the main looper, so PendingRequest.run executes on the main thread
   * whatever thread sent the request.
   */
  private val timerCheckHandler = Handler(Looper.getMainLooper())

  init {
      initTransport()
  }

  private fun initTransport() {
    if (transport.isClosed()) {
      if (closed.get()) return
      connected.set(false)
      listener.onClose()
    } else {
      Log.i(TAG, "initTransport()::")
      transport.connect(this)
    }
  }

  fun close() {
    if (closed.getAndSet(true)) return

    Log.i(TAG, "close()::")
    connected.set(false)
    transport.close()

    for (pendingRequest in pendingRequests.values) {
      pendingRequest.close()
    }
    pendingRequests.clear()

    listener.onClose()
  }

  override fun onOpen() {
    if (closed.get()) return

    Log.d(TAG, "onOpen()::")
    connected.set(true)
    listener.onOpen()
  }

  override fun onFail() {
    if (closed.get()) return

    Log.e(TAG, "onFail()::")
    connected.set(false)
    listener.onFail()
  }

  override fun onDisconnected() {
    if (closed.get()) return

    Log.w(TAG, "onDisconnected()::")
    connected.set(false)
    listener.onDisconnected()
  }

  override fun onMessage(message: WebSocketMessage) {
    if (closed.get()) return

    Log.d(TAG, "onMessage()::$message")
    when(message) {
      is WebSocketMessage.Request -> handleRequest(message)
      is WebSocketMessage.Response -> handleResponse(message)
      is WebSocketMessage.Notification -> listener.onNotification(message)
      is WebSocketMessage.ChatNotification -> listener.onChatNotification(message)
    }
  }

  override fun onClose() {
    if (closed.getAndSet(true)) return

    Log.w(TAG, "onClose()::")
    connected.set(false)
    listener.onClose()
  }

  private fun handleRequest(request: WebSocketMessage.Request) {
    TODO()
  }

  private fun handleResponse(response: WebSocketMessage.Response) {
    // Removing first means a second response with the same id finds nothing and is only logged.
    val request = pendingRequests.remove(response.id)

    if (request == null) {
      Log.e(TAG, "handleResponse()::Response does not match any sent request [${response.id}]")
      return
    }
    // The timeout is cancelled before settling so run() cannot also emit an error for this id.
    request.close()

    if (response.isOk) {
      request.onResult(response.data)
    } else {
      // On failure the data is parsed as an Error whose id becomes the SignalingException code.
      val error = GsonIxrivik.fromJson<Error>(response.data, Error::class.java)
      request.onFailed(error.id, error.message)
    }
  }

  fun request(method: Method): Single<String> {
    return queueRequest(method, JSONObject())
  }

  /**
   * A JSONException thrown while filling data fails the Single before anything is sent.
   */
  fun request(method: Method, modify: (data: JSONObject) -> Unit): Single<String> {
    val data = JSONObject()
    try {
      modify(data)
    } catch (ex: JSONException) {
      return Single.error(ex)
    }
    return queueRequest(method, data)
  }

  fun request(notificationRequest: NotificationRequest): Completable {
    return queueRequest(notificationRequest)
  }

  /**
   * Completes as soon as the Gson-serialized request is handed to the transport, with no pending
   * entry or timeout.
   */
  private fun queueRequest(notificationRequest: NotificationRequest): Completable {
    return Completable.create { completable ->
      Log.v(TAG, "queueRequest()::$notificationRequest")
      val jsonData = Gson().toJson(notificationRequest)
      transport.sendMessage(jsonData)

      if(!completable.isDisposed)
        completable.onComplete()
    }
  }

  private fun queueRequest(method: Method, data: JSONObject): Single<String> {
    // Single.create defers the send until subscription, and each subscriber sends its own newly
    // built request.
    return Single.create { emitter ->
      Log.v(TAG, "queueRequest()::${method.name}::$data")

      val request = WebSocketMessage.newRequest(method.method, data)
      try {
        val message = request.toJson()

        transport.sendMessage(message)

        // Timeout grows with the size of the sent message
        val timeout = (1500 * (15 + message.toString().length * 0.1)).toLong()
        pendingRequests[request.id] = PendingRequest(request.id, timeout, emitter)
      } catch (ex: JSONException) {
        if(!emitter.isDisposed)
          emitter.onError(ex)
      }
    }
  }

  /**
   * Holds the emitter of one in-flight request and doubles as its timeout Runnable.
   */
  private inner class PendingRequest(
      val requestId: Long,
      timeout: Long,
      val emitter: SingleEmitter<String>

  ) : Runnable {

    init {
      // Each PendingRequest arms its own timeout as soon as it is constructed.
      timerCheckHandler.postDelayed(this, timeout)
    }

    override fun run() {
      // On timeout the entry is removed, so a later response is logged as unmatched, and the
      // Single fails with code -1.
      pendingRequests.remove(requestId)

      if(!emitter.isDisposed)
        emitter.onError(SignalingException(-1, "Request Timeout"))
    }

    fun onResult(data: String) {
      Log.v(TAG, "onResult()::$requestId::$data")

      if(!emitter.isDisposed)
        // An empty payload is delivered as an empty JSON object.
        emitter.onSuccess(data.ifEmpty { "{}" })
    }

    fun onFailed(errorCode: Int, errorReason: String) {
      Log.w(TAG, "onFailed()::$requestId::$errorCode - $errorReason")

      if(!emitter.isDisposed)
        emitter.onError(SignalingException(errorCode, errorReason))
    }

    fun close() {
      timerCheckHandler.removeCallbacks(this)
    }
  }

  companion object {
    private const val TAG = "SinglalingHandler"
  }
}
