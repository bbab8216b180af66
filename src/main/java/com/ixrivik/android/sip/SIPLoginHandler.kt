/*
 * Two callbacks, one for each outcome, and each receives a text describing the result.
 */
package com.ixrivik.android.sip

/**
 * Result of a SIP login or re-registration; SIPManager calls one of the two once per login.
 */
interface SIPLoginHandler {
    fun onLoginSuccess(message: String)
    fun onLoginFailure(errorMessage: String)
}
