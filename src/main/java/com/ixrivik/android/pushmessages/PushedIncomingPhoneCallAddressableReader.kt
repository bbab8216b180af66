/*
 * Builds PushedIncomingPhoneCallAddressable objects from a PersistableBundle.
 * PushedPhoneCallAddressableReader first parses the shared call fields, and the incoming-call
 * extras are added on top. The two methods match two push layouts: the legacy one reads
 * "addressable", "callee" and "callingNumber", while the other reads "remoteAddressable",
 * "localAddressable", "phoneLine" and "number" and also passes on the phone line and a call id.
 */
package com.ixrivik.android.pushmessages

import android.content.Context
import android.os.PersistableBundle
import com.ixrivik.android.model.PushedIncomingPhoneCallAddressable

class PushedIncomingPhoneCallAddressableReader {
    fun getPushedIncomingPhoneCallAddressableLegacy(context: Context, pushMessageBundle: PersistableBundle) : PushedIncomingPhoneCallAddressable {
        val pushedPhoneCallAddressable = PushedPhoneCallAddressableReader().getPushedPhoneCallAddressableLegacy(context, pushMessageBundle)
        val remote = pushedPhoneCallAddressable.remoteAddressable
        val local = pushedPhoneCallAddressable.localAddressable
        val number = pushedPhoneCallAddressable.phoneNumber

        // A missing confirmationId becomes an empty string rather than null.
        val confirmationId = pushMessageBundle.getString("confirmationId", "")

        val callType = PushedIncomingPhoneCallAddressable.CallType.getFromBundle(pushMessageBundle)

        return PushedIncomingPhoneCallAddressable(
            context,
            remote,
            local,
            number,
            confirmationId,
            callType
        )
    }

    fun getPushedIncomingPhoneCallAddressable(context: Context, pushMessageBundle: PersistableBundle) : PushedIncomingPhoneCallAddressable {
        val pushedPhoneCallAddressable = PushedPhoneCallAddressableReader().getPushedPhoneCallAddressable(context, pushMessageBundle)
        val remote = pushedPhoneCallAddressable.remoteAddressable
        val local = pushedPhoneCallAddressable.localAddressable
        val number = pushedPhoneCallAddressable.phoneNumber
        // Only the newer layout carries a phone line, so the legacy method builds its result
        // without one.
        val phoneLine = pushedPhoneCallAddressable.phoneLine

        val confirmationId = pushMessageBundle.getString("confirmationId", "")
        // Like confirmationId, an absent callId is passed on as "".
        val callId = pushMessageBundle.getString("callId", "")

        val callType = PushedIncomingPhoneCallAddressable.CallType.getFromBundle(pushMessageBundle)

        return PushedIncomingPhoneCallAddressable(
            context,
            remote,
            local,
            number,
            confirmationId,
            callType,
            phoneLine,
            callId
        )
    }
}
