/*
 * Represents a caller ID as its display text plus a type. The private constructor means outside
 * code builds only PHONE_NUMBER ids directly; DEFAULT and ANONYMOUS ids come from the factories,
 * whose text is read from string resources. Since equality includes the type, a phone number whose
 * text matches the anonymous label is still a different caller ID.
 */
package com.ixrivik.android.model

import android.content.Context
import com.ixrivik.android.R

class CallerId private constructor(val callerId: String, val callerIdType: CallerIdType) {

    constructor(phoneNumber: String) : this(phoneNumber, CallerIdType.PHONE_NUMBER)

    companion object {

        fun defaultCallerID(context: Context) =
            CallerId(context.getString(R.string.default_callerid), CallerIdType.DEFAULT)

        fun anonymousCallerID(context: Context) =
            CallerId(context.getString(R.string.anonymous), CallerIdType.ANONYMOUS)

    }

    override fun toString() = callerId

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val callerId1 = other as CallerId
        return callerId == callerId1.callerId && callerIdType == callerId1.callerIdType
    }

    override fun hashCode(): Int {
        var result = callerId.hashCode()
        result = 31 * result + callerIdType.hashCode()
        return result
    }

    enum class CallerIdType {
        DEFAULT, ANONYMOUS, PHONE_NUMBER
    }

}
