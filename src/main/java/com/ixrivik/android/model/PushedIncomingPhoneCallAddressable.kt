/*
 * Extends a pushed phone call with a confirmation id, a call type and an optional call id.
 * CallType maps the push values "normal" and "force_on_pbx" through Gson, and getFromBundle reads
 * them from a push message bundle. Equality adds only confirmationId to the parent's check of
 * remote addressable and phone number. callType, phoneLine and callID therefore do not affect
 * equals or hashCode.
 */
package com.ixrivik.android.model

import android.content.Context
import android.os.PersistableBundle
import com.google.gson.annotations.SerializedName
import com.ixrivik.restclient.json.GsonIxrivik
import com.ixrivik.restclient.util.Objects

class PushedIncomingPhoneCallAddressable(
    context: Context,
    remoteAddressable: PushedAddressable,
    localAddressable: PushedAddressable,
    phoneNumber: PhoneNumber,
    val confirmationId: String,
    val callType: CallType,
    phoneLine: PushedAddressable? = null,
    var callID: String? = null
) : PushedPhoneCallAddressable(context, remoteAddressable, localAddressable, phoneNumber, phoneLine) {

    enum class CallType {
        @SerializedName("normal")
        NORMAL,

        @SerializedName("force_on_pbx")
        CALL_BACK;

        companion object {
            /**
             * A bundle without "callType" is a normal call.
             */
            fun getFromBundle(pushMessageBundle: PersistableBundle): CallType {
                // The raw bundle string is parsed by GsonIxrivik into CallType and matched against
                // the SerializedName values, so "force_on_pbx" gives CALL_BACK.
                return GsonIxrivik.fromJson(
                    pushMessageBundle.getString("callType", "normal"),
                    CallType::class.java
                )
            }
        }
    }

    @Override
    override fun toString(): String {
        return super.toString() +
                " - confirmationId: " +
                confirmationId +
                " - callType: " +
                callType
    }

    @Override
    override fun equals(o: Any?): Boolean {
        if (this === o) {
            return true
        }
        if (o == null || javaClass != o.javaClass) {
            return false
        }
        // The parent compares the remote addressable and phone number, and this method then
        // requires equal confirmationIds as well.
        if (!super.equals(o)) {
            return false
        }
        val that = o as PushedIncomingPhoneCallAddressable
        return Objects.equals(confirmationId, that.confirmationId)
    }

    @Override
    override fun hashCode(): Int {
        // Folding in the parent hash keeps objects that are equal under equals hashing the same.
        return Objects.hash(super.hashCode(), confirmationId)
    }
}
