/*
 * Defines singleton call events as objects extending an open base class, compared by identity.
 */
package com.ixrivik.android.sip

open class Event {
    object AnswerCall : Event()
    object CloseCall : Event()

    object StartRinging : Event()
    object StartDialing : Event()
    object StartConnecting : Event()
    object CallFailed : Event()
    object HoldCall : Event()
    object ContinueCall : Event()
}
