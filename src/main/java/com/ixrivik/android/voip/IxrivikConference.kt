/*
 * Each action is forwarded to every merged connection before the conference sets its own state to
 * match.
 */
package com.ixrivik.android.voip

import android.telecom.Conference
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle

/**
 * Telecom conference of merged IxrivikConnections; hold, unhold and hang-up apply to each of them.
 */
class IxrivikConference(phoneAccount: PhoneAccountHandle) : Conference(phoneAccount) {

    override fun onDisconnect() {
        // Iterates a copy, so connections leaving the conference during the loop do not disturb
        // it.
        ArrayList(connections).forEach { it.onDisconnect() }
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
    }

    override fun onHold() {
        connections.forEach { it.onHold() }
        setOnHold()
    }

    override fun onUnhold() {
        connections.forEach { it.onUnhold() }
        setActive()
    }
}
