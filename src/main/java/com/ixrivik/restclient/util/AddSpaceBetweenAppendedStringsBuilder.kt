/*
 * Wraps a StringBuilder so that each non-empty appended string is separated from the existing text
 * by one space, e.g. starting from "" then appending "a", "", "b" gives "a b".
 */
package com.ixrivik.restclient.util

class AddSpaceBetweenAppendedStringsBuilder(str: String) {

    private val stringBuilder: StringBuilder = StringBuilder(str)

    fun append(str: String): StringBuilder {
        return if (str.isEmpty()) stringBuilder else addSpaceBeforeNewString(str)
    }

    private fun addSpaceBeforeNewString(str: String): StringBuilder {
        // The space is added only when text already exists, so the first word gets no leading
        // space; appending through the returned StringBuilder skips this spacing.
        if (!stringBuilder.toString().isEmpty()) {
            stringBuilder.append(SPACE)
        }

        return stringBuilder.append(str)
    }

    override fun toString(): String {
        return stringBuilder.toString()
    }

    companion object {

        private val SPACE = " "
    }
}
