/*
 * Gives null-tolerant equality and hashing plus a null check.
 */
package com.ixrivik.restclient.util

import java.util.Arrays

object Objects {

    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean {
        // Two nulls are equal; one null is never equal to a non-null value.
        return a === b || a != null && b != null && a == b
    }

    fun hashCode(o: Any?): Int {
        return o?.hashCode() ?: 0
    }

    @JvmStatic
    fun hash(vararg values: Any?): Int {
        // Order matters and the empty argument list hashes to 1.
        return Arrays.hashCode(values)
    }

    @JvmStatic
    fun <T> requireNonNull(obj: T?): T {
        if (obj == null) {
            throw NullPointerException()
        }
        return obj
    }
}
