/*
 * Turns a telecom Call into the app's GsmCall. The status comes from the call state and the
 * display name from the handle's scheme-specific part, falling back to the localized anonymous
 * string when details or handle is null.
 */
package com.ixrivik.android.dialer

import android.content.Context
import android.telecom.Call
import com.ixrivik.android.R

fun Call.toGsmCall(context: Context) =
    GsmCall(
        status = this.toGsmCallStatus(),
        displayName = this.details?.handle?.schemeSpecificPart ?: context.name(),
    )

fun Call.isIncoming() =
    this.state == Call.STATE_RINGING

/**
 * Only five states get their own status; holding, disconnecting, pre-dial wait and any other value
 * all become UNKNOWN.
 */
private fun Call.toGsmCallStatus() = when (this.state) {
    Call.STATE_NEW,
    Call.STATE_SELECT_PHONE_ACCOUNT,
    -> GsmCall.Status.UNKNOWN

    Call.STATE_DIALING -> GsmCall.Status.DIALING
    Call.STATE_RINGING -> GsmCall.Status.RINGING
    Call.STATE_CONNECTING -> GsmCall.Status.CONNECTING
    Call.STATE_ACTIVE -> GsmCall.Status.ACTIVE
    Call.STATE_HOLDING,
    Call.STATE_PULLING_CALL,
    -> GsmCall.Status.UNKNOWN

    Call.STATE_DISCONNECTED -> GsmCall.Status.DISCONNECTED
    Call.STATE_DISCONNECTING,
    Call.STATE_PRE_DIAL_WAIT,
    Call.STATE_AUDIO_PROCESSING,
    -> GsmCall.Status.UNKNOWN
    else -> GsmCall.Status.UNKNOWN
}

private fun Context.name(): String =
    this.getString(R.string.anonymous)
