/*
 * Pairs a CallStrategy with a Context so that toString gives that strategy's localized label from
 * string resources. Equality and hashing use only the strategy, so wrappers built with different
 * contexts still compare equal.
 */
package com.ixrivik.android.model

import android.content.Context
import com.ixrivik.android.R
import com.ixrivik.restclient.model.CallStrategy

class CallStrategyWrapper(private val context: Context, val callStrategy: CallStrategy) {

    override fun toString(): String {
        // Any strategy value not listed here prints as an empty string.
        return when (callStrategy) {
            CallStrategy.DIRECT -> context.getString(R.string.dial_strategy_direct)
            CallStrategy.FORCED_ON_PBX -> context.getString(R.string.dial_strategy_call_back)
            CallStrategy.THROUGH_IXRIVIK -> context.getString(R.string.dial_strategy_call_through)
            CallStrategy.SIP -> context.getString(R.string.dial_strategy_sip)
            else -> ""
        }

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass means a subclass instance never equals a plain wrapper.
        if (other == null || javaClass != other.javaClass) return false
        val that = other as CallStrategyWrapper
        return callStrategy == that.callStrategy
    }

    override fun hashCode(): Int {
        return callStrategy.hashCode()
    }
}
