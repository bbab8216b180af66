/*
 * Enumerates call strategies, each tied to the wire string that toString returns and fromString
 * parses back.
 */
package com.ixrivik.restclient.model

import java.io.Serializable

enum class CallStrategy(private val value: String) : Serializable {
    DIRECT("direct"),
    FORCED_ON_PBX("callBack"),
    THROUGH_IXRIVIK("callThrough"),
    SIP("sip");

    override fun toString(): String {
        return this.value
    }

    companion object {
        /**
         * Matches case-insensitively, so "CALLBACK" gives FORCED_ON_PBX; unknown or null input
         * yields null.
         */
        fun fromString(value: String?): CallStrategy? {
            for (strategy in values()) {
                if (strategy.value.equals(value, ignoreCase = true)) {
                    return strategy
                }
            }
            return null
        }
    }
}
