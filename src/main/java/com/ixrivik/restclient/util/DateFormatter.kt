/*
 * Formats and parses dates with SimpleDateFormat patterns, using the JVM default locale from
 * MyLocale, so month and day names such as MMMM or EEEE follow that locale.
 */
package com.ixrivik.restclient.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateFormatter {

    const val TIME_SHORT = "HH:mm"
    const val TIME_WITH_SECONDS = "HH:mm:ss"
    const val TIME_WITH_MILLISECONDS = "HH:mm:ss:SSS"

    const val DAY_OF_WEEK_LONG = "EEEE"
    const val DAY_OF_WEEK_SHORT = "EEE"

    const val DATE_BACKWARDS_AND_TIME = "yyyy-MM-dd HH:mm:ss"

    const val DATE_DASHES_BACKWARDS = "yyyy-MM-dd"
    const val DATE_BACKWARDS_NO_SEPERATORS = "yyyyMMdd"

    const val DATE_WITH_TIME_WITH_SECONDS_DASHES_BACKWARDS = "yyyy-MM-dd HH:mm:ss"
    const val DATE_WITH_TIME_SHORT_DASHES_BACKWARDS = "yyyy-MM-dd HH:mm"

    const val MONTH_TEXT = "MMMM"
    const val DATE_SPACES_WITH_TRUNCATED_DAY_AND_MONTH_TEXT = "d MMMM"
    const val DATE_SPACES_WITH_DOUBLEDIGIT_DAY_AND_SHORT_MONTH_TEXT_AND_YEAR = "dd MMM yyyy"

    @JvmStatic
    fun format(calendar: Calendar?, template: String?): String {
        return DateFormatter.format(calendar?.time, template)
    }

    @JvmStatic
    fun format(date: Date?, template: String?): String {
        // A new SimpleDateFormat is built on every call, so no formatter instance is shared
        // between calls.
        val sdf = SimpleDateFormat(template, MyLocale.getLocaleForTranslationAndSigns())
        return sdf.format(date)
    }

    @JvmStatic
    @JvmOverloads
    fun parseCalendar(dateString: String?, template: String?, cal: Calendar = Calendar.getInstance()): Calendar {
        cal.time = parseDate(dateString, template)
        return cal
    }

    fun parseDate(dateString: String?, template: String?): Date {
        val sdf = SimpleDateFormat(template, MyLocale.getLocaleForTranslationAndSigns())
        // SimpleDateFormat.parse throws ParseException when the start of the string does not match
        // the template.
        return sdf.parse(dateString)
    }
}
