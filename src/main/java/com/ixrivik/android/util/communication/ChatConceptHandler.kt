/*
 * Keeps a chat session's draft text and typing status in sync with the server and shows the other
 * side's read, delivered and typing events. start asks ChatApiService for a websocket URL and
 * builds one signaling connection. When that connection opens, the handler subscribes to typing,
 * delivered and read events for the session. Incoming chat notifications are posted to a worker
 * thread and sent on to the view model or the input manager. On the outgoing side, the draft is
 * pushed when the input manager is set or the update timer is stopped, restored by
 * setInputFromMemory, and typing status is sent at most once per ten-second window. The Rx
 * subscriptions made here are collected in one CompositeDisposable.
 */
package com.ixrivik.android.util.communication

import android.os.CountDownTimer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.bosphere.filelogger.FL
import com.ixrivik.android.interfaces.ActivityToFragmentCommunicationCallback
import com.ixrivik.android.model.NotificationRequest
import com.ixrivik.android.network.socket.SignalingHandler
import com.ixrivik.android.network.socket.WebSocketMessage
import com.ixrivik.android.network.socket.WebSocketTransport
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.ChatApiService
import com.ixrivik.android.util.InputManager
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.viewmodel.AddressableViewModel
import com.ixrivik.restclient.model.ChatConcept
import com.ixrivik.restclient.model.XCCChatSession
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * chatSessionGlobal is read again on each call rather than captured, so replacing it sends later
 * draft, typing and subscription requests to the new session.
 */
class ChatConceptHandler(
    context: FragmentActivity?,
    private val viewModel: AddressableViewModel,
    var chatSessionGlobal: XCCChatSession?,
    private var inputManager: InputManager?,
    private val activityToFragmentCommunicationCallback: ActivityToFragmentCommunicationCallback? = null
) : KoinComponent {
    companion object {
        private const val TAG = "ChatConceptHandler"
    }

    /**
     * Used only as the argument to inputManager's setInput and setIsTyping; when it is null, the
     * typing indicator is not shown or hidden.
     */
    private var context: FragmentActivity? = context

    /**
     * Gate for sendChatIsTyping: it is true from a sent typing request until the timer finishes or
     * stopChatUpdateTimer resets it.
     */
    private var chatIsTypingCalled = false

    // CountDownTimer used to prevent outgoing is typing messages to be sent multiple times
    private var chatIsTypingTimer: CountDownTimer? = object : CountDownTimer(10000, 10000) {

        override fun onTick(millisUntilFinished: Long) {
            // not used
        }

        // Reopens the gate 10,000 ms after the timer starts. For example, with keystrokes at 0 s,
        // 3 s and 11 s, requests go out at 0 s and 11 s only.
        override fun onFinish() {
            Log.i(TAG, "chatIsTypingTimer::onFinish()")
            chatIsTypingCalled = false
        }
    }

    private val signalingListener = SignalingListenerImpl()
    private val chatApiService: ChatApiService by inject()
    /**
     * Created only in initWebSocketTransport, once per start/stop cycle.
     */
    private var signalingHandler: SignalingHandler? = null
    /**
     * Non-null from start until stop; chat notifications that arrive while it is null are dropped
     * without being handled.
     */
    private var workHandler: Handler? = null
    /**
     * Makes sure only the first URL builds a transport and that stop tears down only what was
     * built.
     */
    private val started = AtomicBoolean(false)
    private val compositeDisposable = CompositeDisposable()

    /**
     * Bound to the main looper; it holds the single pending "hide typing indicator" callback.
     */
    private var isTypingEventHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Each call starts a new HandlerThread for notification handling, then fetches the socket URL
     * asynchronously and builds the transport on the main thread.
     */
    fun start() {
        val handlerThread = HandlerThread("worker")
        handlerThread.start()
        workHandler = Handler(handlerThread.looper)
        compositeDisposable.add(
            chatApiService.webSocket()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        Log.i(TAG, "initWebsocket()::" + it)
                        // A null URL is logged but no transport is built.
                        it?.let { url -> initWebSocketTransport(url) }
                    },
                    { throwable ->
                        FL.e(TAG, "initWebsocket()::Failed: " + throwable.asRetrofitException())
                    }
                )
        )
    }

    private fun initWebSocketTransport(url: String) {
        // If start is called again or a second URL arrives while started, no second transport is
        // created. After stop resets the flag, a later start can build a new one.
        if (started.compareAndSet(false, true)) {
            val webSocketTransport = WebSocketTransport(url)
            signalingHandler = SignalingHandler(webSocketTransport, signalingListener)
        }
    }

    /**
     * Does nothing unless a transport was built. Otherwise it closes signaling and quits the
     * worker looper, so posted work still in its queue may not run.
     */
    fun stop() {
        if (started.compareAndSet(true, false)) {
            signalingHandler?.close()
            workHandler?.looper?.quit()
            workHandler = null
        }
    }

    /**
     * Swapping the input manager also pushes that manager's current text as the draft.
     */
    fun setInputManager(inputManager: InputManager?) {
        this.inputManager = inputManager
        updateChatConceptHashmap()
    }

    /**
     * Flushes the draft and resets the typing gate, so the next keystroke sends a typing request
     * at once instead of waiting out the ten seconds.
     */
    fun stopChatUpdateTimer() {
        updateChatConceptHashmap()
        chatIsTypingCalled = false
        chatIsTypingTimer?.cancel()
    }

    private fun updateChatConceptHashmap() {
        // The text is trimmed before the empty check. For example, "  hi " is sent as "hi", and "
        // " sends nothing.
        val input = inputManager?.inputText?.trim()?.toString()
        if (!input.isNullOrEmpty()) {
            sendChatConcept(input, chatSessionGlobal)
        }
    }

    /**
     * The parameter shadows the property of the same name; with no session, no request is made.
     */
    private fun sendChatConcept(concept: String, chatSessionGlobal: XCCChatSession?) {
        chatSessionGlobal?.let {
            val putChatConception = ChatConcept(concept)
            compositeDisposable.add(chatApiService.putChatConcept(it.oid, putChatConception)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        Log.i(TAG, "putChatConcept()::Success")
                    },
                    { throwable ->
                        FL.e(TAG, "putChatConcept()::Failed: " + throwable.asRetrofitException())
                    }
                )
            )
        }
    }

    fun sendChatIsTyping() {
        if (!chatIsTypingCalled) {
            // The gate is set only when a session exists, so without one the call neither sends a
            // request nor starts the timer.
            chatSessionGlobal?.let { session ->
                chatIsTypingCalled = true
                // The timer starts before the request is made, so even a failed request blocks
                // further typing requests for ten seconds.
                chatIsTypingTimer?.start()
                compositeDisposable.add(chatApiService.setUserIsTyping(session.oid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            Log.i(TAG, "setUserIsTyping()::Success")
                        },
                        { throwable ->
                            FL.e(TAG, "setUserIsTyping()::Failed: " + throwable.asRetrofitException())
                        }
                    )
                )
            }
        }
    }

    /**
     * Loads the stored draft for the session and writes it into the input manager on the main
     * thread; a null draft leaves the input as it is.
     */
    fun setInputFromMemory() {
        chatSessionGlobal?.let {
            compositeDisposable.add(chatApiService.getChatConcept(it.oid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { concept ->
                        if (concept != null) {
                            inputManager?.setInput(context, concept)
                        }
                    },
                    { throwable ->
                        FL.e(TAG, "getChatConcept()::Failed: " + throwable.asRetrofitException())
                    }
                )
            )
        }
    }

    /**
     * An inner class, so it shares the outer signalingHandler, workHandler, compositeDisposable
     * and session.
     */
    inner class SignalingListenerImpl : SignalingHandler.Listener {

        override fun onOpen() {
            Log.d(TAG, "SignalingListenerImpl::onOpen()::")
            // The three event subscriptions use the session present when the connection opens. If
            // there is none, nothing is subscribed, and a later session does not trigger
            // subscription until another onOpen. Success results are ignored and errors are only
            // logged.
            chatSessionGlobal?.oid?.let { oid ->
                signalingHandler?.let { signalingHandler ->
                    compositeDisposable.addAll(
                        signalingHandler
                            .request(NotificationRequest.TypingEvent(oid))
                            .subscribe(
                                {
                                    // Do nothing
                                },
                                { t ->
                                    FL.e(TAG, "Error trying to subscribe: ${t.message}")
                                }
                            ),
                        signalingHandler
                            .request(NotificationRequest.DeliveredEvent(oid))
                            .subscribe(
                                {
                                    // Do nothing
                                },
                                { t ->
                                    FL.e(TAG, "Error trying to subscribe: ${t.message}")
                                }
                            ),
                        signalingHandler
                            .request(NotificationRequest.ReadEvent(oid))
                            .subscribe(
                                {
                                    // Do nothing
                                },
                                { t ->
                                    FL.e(TAG, "Error trying to subscribe: ${t.message}")
                                }
                            )
                    )
                }
            }
        }

        override fun onFail() {
            Log.d(TAG, "SignalingListenerImpl::onFail()::")
        }

        override fun onRequest() {
            Log.w(TAG, "SignalingListenerImpl::onRequest()::")
        }

        override fun onNotification(notification: WebSocketMessage.Notification) {
            Log.d(TAG, "SignalingListenerImpl::onNotification()::${notification.type} - ${notification.data}")
        }

        override fun onChatNotification(notification: WebSocketMessage.ChatNotification) {
            Log.d(TAG, "SignalingListenerImpl::onChatNotification()::$notification")
            // Handling runs on the worker thread. The try/catch keeps a bad payload, such as a
            // missing "date" field, from escaping the posted Runnable; it is only logged.
            workHandler?.run {
                post {
                    try {
                        handleNotification(notification)
                    } catch (t: Exception) {
                        Log.e(TAG, "SignalingListenerImpl::onNotification()::Failed: ${t.message}")
                    }
                }
            }
        }

        override fun onDisconnected() {
            Log.d(TAG, "SignalingListenerImpl::onDisconnected()::")
        }

        override fun onClose() {
            Log.d(TAG, "SignalingListenerImpl::onClose()::")
        }

        private fun handleNotification(notification: WebSocketMessage.ChatNotification) {
            when (notification.type) {
                "chatHasBeenReadEvent" -> {
                    // The cast throws if "date" is absent or is not a String. The try in
                    // onChatNotification catches that.
                    val receivedDate = notification.data["date"] as String
                    Log.i(TAG, "handleNotification()::Read on $receivedDate")
                    viewModel.onUpdateReadStatus(receivedDate)
                }
                "chatHasBeenDeliveredEvent" -> {
                    val receivedDate = notification.data["date"] as String
                    Log.i(TAG, "handleNotification()::Delivered on $receivedDate")
                    viewModel.onUpdateDeliveredStatus(receivedDate)
                }
                "chatTypingEvent" -> {
                    Log.i(TAG, "handleNotification()::chatTypingEvent")
                    // Tells the fragment side with an empty payload that a typing event arrived.
                    activityToFragmentCommunicationCallback?.sendData("")
                    context?.let { context ->
                        inputManager?.setIsTyping(context, View.VISIBLE)
                    }
                    // Clearing any pending hide restarts the ten-second window on each typing
                    // event. For example, events at 0 s and 6 s keep the indicator visible until
                    // 16 s.
                    isTypingEventHandler.removeCallbacksAndMessages(null)
                    isTypingEventHandler.postDelayed(
                        {
                            context?.let { context ->
                                inputManager?.setIsTyping(context, View.GONE)
                            }
                        },
                        10000
                    )
                }
                else -> {
                    // Any other type is only logged; no state changes.
                    Log.e(TAG, "handleNotification()::Unknown notification.type = ${notification.type}")
                }
            }
        }
    }
}
