/*
 * Strips exactly one leading and one trailing double quote from a string, e.g. "\"ab\"" becomes
 * "ab".
 */
package com.ixrivik.restclient.util

object MyStringFormatter {

    @JvmStatic
    fun removeBeginningAndEndQuotes(stringToFormat: String): String {
        // The length check rejects a lone quote, which both starts and ends with a quote.
        if (!stringToFormat.startsWith("\"") || !stringToFormat.endsWith("\"") || stringToFormat.length < 2) {
            throw IllegalArgumentException("String should start and end with double quotes")
        }


        return stringToFormat.substring(1, stringToFormat.length - 1)
    }
}
