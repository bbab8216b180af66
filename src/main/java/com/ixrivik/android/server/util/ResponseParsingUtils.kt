package com.ixrivik.android.server.util

import com.ixrivik.restclient.util.IxrivikApiDateConverter

import java.util.Calendar

object ResponseParsingUtils {
    /**
     * Parses a date string to a calendar object and returns the passed fallback Calendar object if the date string is null or empty.
     * @param date              the date string
     * @param fallback          the Calendar object returned if the date string is null or empty
     * @param dateWithoutTimeAndNoTimeZoneCorrection passed on to the date converter
     * @return                  the date as Calendar object
     */
    fun parseCalendar(date: String?, fallback: Calendar? = null, dateWithoutTimeAndNoTimeZoneCorrection: Boolean = false): Calendar? {
        // Both null and "" return the fallback, which defaults to null, so the converter is never
        // called with an empty string.
        return if (!date.isNullOrEmpty()) IxrivikApiDateConverter.getCalendarFromIxrivikApiString(date, dateWithoutTimeAndNoTimeZoneCorrection) else fallback
    }
}
