/*
 * Static helpers, callable from Java, that turn null or blank inputs into null, empty or default
 * values.
 */
package com.ixrivik.restclient.core

import kotlin.jvm.JvmStatic

object Conversions {

    @JvmStatic
    fun blankToNull(s: String?): String? {
        // Only chars at or below space count as blank, so " \t" gives null. A non-blank string
        // comes back untrimmed.
        return if (s == null || s.trim { it <= ' ' }.isEmpty()) null else s
    }

    @JvmStatic
    fun <T> nullToEmpty(list: List<T>?): List<T> {
        return list ?: listOf()
    }

    @JvmStatic
    fun nullToZero(integer: Int?): Int {
        return integer ?: 0
    }

    @JvmStatic
    fun <E : Enum<E>> nullToDefault(enumeration: E?, defaultValue: E): E {
        return enumeration ?: defaultValue
    }

    @JvmStatic
    fun <T> nullToDefault(value: T?, defaultValue: T): T {
        return value ?: defaultValue
    }

    @JvmStatic
    fun nullToEmpty(string: String?): String {
        return string ?: ""
    }
}
