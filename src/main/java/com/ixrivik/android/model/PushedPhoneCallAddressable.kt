/*
 * Wraps the remote and local pushed addressables of a call together with its phone number. It
 * exposes display values that fall back to localized "unknown" texts. Whether the caller counts as
 * anonymous depends only on the remote addressable being incomplete, and getName, getOid and
 * toString all branch on that. Equality and hashing use only the remote addressable and phone
 * number; the incoming-call subclass builds on this.
 */
package com.ixrivik.android.model

import android.content.Context
import com.ixrivik.android.R
import com.ixrivik.restclient.validation.Validateable

/**
 * Minimal Addressable data that is sent via push message.
 */
open class PushedPhoneCallAddressable(
    context: Context,
    var remoteAddressable: PushedAddressable,
    var localAddressable: PushedAddressable,
    val phoneNumber: PhoneNumber,
    var phoneLine: PushedAddressable? = null
) : Validateable {
    /**
     * Resolved once at construction from the Context, which is not stored.
     */
    val UNKNOWN: String = context.getString(R.string.unknown)

    val UNKNOWN_NAME: String = context.getString(R.string.unknown_caller)


    /**
     * For an anonymous caller this returns UNKNOWN_NAME instead of whatever name the incomplete
     * addressable carries.
     */
    fun getName(): String {
        return if (isAnonymous) UNKNOWN_NAME else remoteAddressable.name
    }

    fun getOid(): String {
        return if (isAnonymous) {
            UNKNOWN
        } else remoteAddressable.oid
    }

    val isAnonymous: Boolean
        get() = remoteAddressable.isIncompleteAddressable

    fun getReadablePhoneNumber(): String {
        return if (phoneNumber.isUnknown()) UNKNOWN else phoneNumber.number
    }

    /**
     * Unlike getReadablePhoneNumber, an unknown number gives an empty string rather than the
     * localized placeholder.
     */
    fun getNumberNotUnknown(): String {
        return if (!phoneNumber.isUnknown()) {
            phoneNumber.number
        } else ""
    }

    @Override
    override fun toString(): String {
        return if (isAnonymous) {
            "PushedPhoneCallAddressable is anonymous or unknown"
        } else "PushedPhoneCallAddressable[" +
                "pushedAddressable: " +
                remoteAddressable +
                ", phoneNumber: " +
                phoneNumber +
                "]"
    }

    @Override
    override fun equals(o: Any?): Boolean {
        if (this === o) {
            return true
        }
        if (o == null || javaClass != o.javaClass) {
            return false
        }
        val that = o as PushedPhoneCallAddressable
        return remoteAddressable == that.remoteAddressable &&
                phoneNumber == that.phoneNumber
    }

    @Override
    override fun hashCode(): Int {
        var result: Int = remoteAddressable.hashCode()
        // Combines the same two fields that equals compares, using a multiplier of 31.
        result = 31 * result + phoneNumber.hashCode()
        return result
    }
}
