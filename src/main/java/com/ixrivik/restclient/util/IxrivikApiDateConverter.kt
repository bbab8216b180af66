package com.ixrivik.restclient.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

object IxrivikApiDateConverter {

    const val IXRIVIK_API_DATE_TIME = "yyyy-MM-dd HH:mm:ss"
    const val IXRIVIK_API_DATE_NO_TIME = "yyyy-MM-dd"

    /**
     *
     * @param dateString String according to the format returned by Ixrivik, e.g. yyyy-MM-dd HH:mm:ss
     * @param isDateWithoutTime True if no time is present (e.g. yyyy-MM-dd), false if time is present as well (e.g. yyyy-MM-dd HH:mm:ss)
     * @return The Calendar object of [dateString]
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun getCalendarFromIxrivikApiString(dateString: String?, isDateWithoutTime: Boolean): Calendar {
        // Date-only strings are read as UTC midnight with no local zone shift, while date-time
        // strings are moved to the local zone.
        return if (isDateWithoutTime) getCalendarFromIxrivikApiDateString(dateString, false) else getCalendarFromIxrivikApiDateTimeString(dateString)
    }

    /**
     *
     * @param dateTimeString String according to the format returned by Ixrivik, e.g. yyyy-MM-dd HH:mm:ss
     * @return The Calendar object of [dateTimeString] in TIMEZONE_LOCAL
     */
    @JvmStatic
    fun getCalendarFromIxrivikApiDateTimeString(dateTimeString: String?): Calendar {
        // The full pattern is tried first, so a date-only string passed here still parses as UTC
        // midnight.
        val cal = try {
            getCalendarWithUTCTimeZoneFromDateTimeString(dateTimeString, IXRIVIK_API_DATE_TIME)
        } catch (e: Exception) {
            // Fall back to the date-only format
            getCalendarWithUTCTimeZoneFromDateTimeString(dateTimeString, IXRIVIK_API_DATE_NO_TIME)
        }

        // Changing the zone keeps the instant and only changes the field values; e.g. 12:00 UTC
        // reads 13:00 or 14:00 in Dutch time.
        IxrivikCalendarUtil.setTimeZone(cal, IxrivikCalendarUtil.TIMEZONE_LOCAL)

        return cal
    }

    /**
     * Converts a Ixrivik date string (without time) into a Calendar, optionally in TIMEZONE_LOCAL.
     */
    fun getCalendarFromIxrivikApiDateString(dateString: String?, correctTimeZone: Boolean): Calendar {
        // Without the zone shift, the fields stay at midnight UTC, so the date does not move back
        // a day.
        val calMinus1Hour = getCalendarWithUTCTimeZoneFromDateTimeString(dateString, IXRIVIK_API_DATE_NO_TIME)

        if (correctTimeZone) {
            IxrivikCalendarUtil.setTimeZone(calMinus1Hour, IxrivikCalendarUtil.TIMEZONE_LOCAL)
        }

        return calMinus1Hour
    }

    fun getCalendarWithUTCTimeZoneFromDateTimeString(dateTimeString: String?, template: String?): Calendar {
        val cal = Calendar.getInstance(MyLocale.LOCALE)
        // The API sends times in UTC; the parser's zone must match, or the instant shifts by the
        // local offset.
        cal.timeZone = IxrivikCalendarUtil.TIMEZONE_UTC

        val sdfApi = SimpleDateFormat(template, MyLocale.LOCALE)
        sdfApi.timeZone = cal.timeZone

        // Throws ParseException on a mismatch; the date-time caller relies on this to try the
        // date-only pattern.
        cal.time = sdfApi.parse(dateTimeString)

        return cal
    }


    /**
     * @param calendar The calendar to convert
     * @param dateWithoutTimeAndNoTimeZoneCorrection True if date should have format yyyy-MM-dd, false if time should be added like yyyy-MM-dd HH:mm:ss
     * @return String with according to the format returned by Ixrivik, e.g. yyyy-MM-dd HH:mm:ss
     */
    @JvmStatic
    fun getIxrivikApiDateTimeString(calendar: Calendar, dateWithoutTimeAndNoTimeZoneCorrection: Boolean): String {
        // The date-only path skips the UTC conversion, so the local calendar date is written as it
        // is.
        return if (dateWithoutTimeAndNoTimeZoneCorrection) getIxrivikApiDateStringFromCalendar(calendar, false) else getIxrivikApiDateTimeStringFromCalendar(calendar)
    }

    /**
     * Converts the calendar to a Ixrivik date string with time and time zone correction to UTC.
     */
    @JvmStatic
    fun getIxrivikApiDateTimeStringFromCalendar(calendar: Calendar): String {
        return getDateTimeStringWithUtcTimezoneFromCalendar(calendar, IXRIVIK_API_DATE_TIME, true)
    }


    /**
     * Converts the calendar to a Ixrivik date string without time and optional time zone correction to UTC.
     */
    fun getIxrivikApiDateStringFromCalendar(calendar: Calendar, correctTimeZone: Boolean): String {
        return getDateTimeStringWithUtcTimezoneFromCalendar(calendar, IXRIVIK_API_DATE_NO_TIME, correctTimeZone)
    }

    fun getDateTimeStringWithUtcTimezoneFromCalendar(calendar: Calendar, template: String?, correctTimeZone: Boolean): String {
        // Works on a copy so that changing the zone never changes the caller's calendar.
        val cal = IxrivikCalendarUtil.getNewInstanceWithSameDate(calendar)

        if (correctTimeZone) {
            // Moving to UTC keeps the instant; e.g. 00:30 local in Dutch summer time becomes the
            // previous day 22:30.
            cal.timeZone = IxrivikCalendarUtil.TIMEZONE_UTC
        }

        return getDateTimeStringFromCalendar(cal, template)
    }

    fun getDateTimeStringFromCalendar(calendar: Calendar, template: String?): String {
        val sdfApi = SimpleDateFormat(template, MyLocale.LOCALE)
        val timeZone = calendar.timeZone
        if (timeZone != null) {
            sdfApi.timeZone = timeZone
        }
        // The formatter uses the calendar's zone, so the output shows that zone's field values.
        sdfApi.calendar = calendar

        return sdfApi.format(calendar.time)
    }

}
