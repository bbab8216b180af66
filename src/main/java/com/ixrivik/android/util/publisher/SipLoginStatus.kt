/*
 * Three-state SIP login status, derived from two flags.
 */
package com.ixrivik.android.util.publisher

enum class SipLoginStatus {
    InProgress, Off, On;

    companion object {
        fun from(isRegistered: Boolean, inProgress: Boolean): SipLoginStatus {
            return when {
                // In progress wins over registered, so from(true, true) yields InProgress.
                inProgress -> InProgress
                isRegistered -> On
                else -> Off
            }
        }
    }
}
