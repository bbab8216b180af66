/*
 * Turns raw values into display text. Delimited lists become comma-and phrases, and strings get
 * joined, wrapped or branded. Durations become short labels. Localized pieces come through the
 * Context, and SPACE is read once at construction.
 */
package com.ixrivik.android.util.conversion

import android.content.Context
import com.ixrivik.android.R
import java.io.Serializable

class StringFormatter(private val context: Context): Serializable {

    private val SPACE = context.getString(R.string.space)

    private val SEPERATOR_PIPE = "|"
    private val SEPERATOR_COMMA = ","
    private val COMMA_SEPERATOR_FOR_READABLE_STRING = SEPERATOR_COMMA + SPACE

    fun upperCaseFirstCharacter(string: String): String {
        // Empty input throws, because substring(0,1) needs at least one character.
        return string.substring(0,1).toUpperCase() + string.substring(1)
    }

    fun replacePipeSeperatedStringToReadableStringWithCommasAnd(stringSeperatedByPipes: String): String {
        return replaceSeperatedStringToReadableStringWithCommasAnd(stringSeperatedByPipes, SEPERATOR_PIPE)
    }

    fun replaceSeperatedStringToReadableStringWithCommasAnd(stringSeperatedBySeperator: String, seperator: String): String {
        // Every separator becomes comma plus SPACE. Then only the last comma plus SPACE becomes
        // the localized "and" padded with SPACE. A single item comes back unchanged, and a comma
        // plus SPACE already inside an item can be the one that gets replaced.
        val stringSeperatedByCommas = stringSeperatedBySeperator.replace(seperator, COMMA_SEPERATOR_FOR_READABLE_STRING)

        val translatedAndWithSurroundingSpaces = SPACE + context.getString(R.string.and) + SPACE

        return stringSeperatedByCommas.replaceLast(COMMA_SEPERATOR_FOR_READABLE_STRING, translatedAndWithSurroundingSpaces)
    }

    private fun String.replaceLast(substring: String, replacement: String): String {
        // The string is returned unchanged when substring is absent (index -1); otherwise only the
        // last match is spliced.
        val index = lastIndexOf(substring)
        return if (index == -1) this else {
            this.substring(0, index) + replacement + this.substring(index + substring.length)
        }
    }

    fun joinStringListToReadableTextWithCommas(stringList: List<String>): String {
        // An empty list gives an empty string, and the delimiter is a literal comma-space rather
        // than SPACE.
        val stringBuilder = StringBuilder()
        stringList.forEach {
            addOptionalCommaAndString(stringBuilder, it)
        }

        return stringBuilder.toString()
    }

    private fun addOptionalCommaAndString(stringBuilder: StringBuilder, string: String) {
        addOptionalDelimiterAndString(stringBuilder, ", ", string)
    }

    fun addOptionalDelimiterAndString(stringBuilder: StringBuilder, delimiter: String, string: String) {
        // The delimiter is skipped while the builder is empty, so ["", "b"] joins to b with no
        // leading delimiter.
        if (stringBuilder.isNotEmpty()) {
            stringBuilder.append(delimiter)
        }
        stringBuilder.append(string)
    }

    fun removeSpaces(stringWithSpaces: String) = stringWithSpaces.replace(Regex(SPACE), "")

    /**
     * Null and empty both give an empty string.
     */
    fun createOptionalSuffixBetweenBrackets(suffixValue: String?) =
            if (!suffixValue.isNullOrEmpty()) " (" + suffixValue + ")" else ""

    fun createOptionalSuffixBehindHyphen(suffixValue: String?) =
            if (!suffixValue.isNullOrEmpty()) " - " + suffixValue else ""

    fun getBrandedString(resId: Int): String =
            getBrandedString(context.getString(resId))

    /**
     * The brand name is the only format argument.
     */
    fun getBrandedString(stringToFormat: String): String =
            String.format(stringToFormat, context.getString(R.string.brand_name))

    fun callDurationToStringWithLetters(durationInSeconds: Int): String {
        val builder = StringBuilder()

        // Example 3725 gives seconds 5, hours 1 and minutes 2, so the result is 1h2m5. Zero
        // minutes still show once hours exist (3605 gives 1h0m5). Only inputs under 60 get the s
        // suffix (45 gives 45s).
        val seconds = durationInSeconds % 60
        val remainingSeconds = durationInSeconds / 60
        val hours = remainingSeconds / 60
        val minutes = remainingSeconds % 60

        if (hours > 0) {
            builder.append(hours)
            builder.append("h")
        }

        if (minutes > 0 || (minutes == 0 && hours > 0)) {
            builder.append(minutes)
            builder.append("m")
        }

        builder.append(seconds)

        if (durationInSeconds < 60) {
            builder.append("s")
        }

        return builder.toString()
    }

    fun callDurationToString(durationInMillis: Long): String {

        // Example: 3725000 ms gives 01:02:05 and 65000 gives 01:05. Sub-second millis are dropped.
        val durationInSeconds = durationInMillis / 1000
        val seconds = durationInSeconds % 60
        val remainingSeconds = durationInSeconds / 60
        val hours = remainingSeconds / 60
        val minutes = remainingSeconds % 60

        // [HH:]MM:SS
        var durationString: String = String.format("%02d:%02d", minutes, seconds) // MM:SS

        if (hours > 0) {
            val stringHours = String.format("%02d", hours)
            durationString = "$stringHours:$durationString"    // HH:MM:SS
        }

        return durationString
    }
}
