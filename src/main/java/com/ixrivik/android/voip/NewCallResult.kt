/*
 * Callers tell the outcome apart by subtype; message is null only for NoError or a FatalError
 * built without one.
 */
package com.ixrivik.android.voip

/**
 * Outcome of placing or announcing a call through Telecom. A RecoverableError may succeed when
 * retried (for instance after a new SIP login); a FatalError will not.
 */
sealed class NewCallResult(val message: String?) {
    object NoError : NewCallResult(null)
    class RecoverableError(message: String) : NewCallResult(message)
    class FatalError(message: String?) : NewCallResult(message)
}
