/*
 * Pairs a call's simplified status with its optional display name.
 */
package com.ixrivik.android.dialer

data class GsmCall(val status: Status, val displayName: String?) {

    enum class Status {
        CONNECTING, DIALING, RINGING, ACTIVE, DISCONNECTED, UNKNOWN
    }

}
