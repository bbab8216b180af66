/*
 * Builds and compares java.util.Calendar values in the locale from MyLocale and a few fixed time
 * zones. Most factories start from getCalendarOfToday. getNewInstanceWithSameDate copies an
 * instant and zone, so later set or add calls on the copy leave the caller's calendar unchanged.
 * Time differences all go through getDifferenceInMillis and a TimeUnit conversion. Day-boundary
 * checks compare text formatted to the minute, and the name lookups index DateFormatSymbols
 * arrays.
 */
package com.ixrivik.restclient.util

import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object IxrivikCalendarUtil {

    @JvmField
    val TIMEZONE_IXRIVIK = TimeZone.getTimeZone("Europe/Amsterdam")
    val TIMEZONE_UTC = TimeZone.getTimeZone("UTC")
    /**
     * Read once when the object initialises, so later changes to the JVM default zone are not
     * picked up here.
     */
    @JvmField
    val TIMEZONE_LOCAL = TimeZone.getDefault()

    // new calendar with the same time and time zone as cal
    fun getNewInstanceWithSameDate(cal: Calendar): Calendar {
        // Starting from a fresh calendar means the copy shares no state with cal.
        val sameCal = getCalendarOfToday()

        sameCal.time = cal.time
        // The zone is set after the instant, so the copy keeps cal's instant and also reports its
        // fields in cal's zone.
        setTimeZone(sameCal, cal.timeZone)

        return sameCal
    }

    @JvmStatic
    fun getCalendarOfToday(): Calendar {
        return getCalendarOfToday(IxrivikCalendarUtil.TIMEZONE_LOCAL)
    }

    @JvmStatic
    fun getCalendarOfToday(timeZone: TimeZone?): Calendar {
        // The locale also fixes firstDayOfWeek, which getDayOfWeekNumber relies on.
        val newCalendar = Calendar.getInstance(MyLocale.LOCALE)

        setTimeZone(newCalendar, timeZone)

        return newCalendar
    }

    /**
     * Reading timeInMillis first makes Calendar compute its instant from any pending field
     * changes, so the zone switch keeps that instant instead of reinterpreting unapplied fields in
     * the new zone.
     */
    fun setTimeZone(cal: Calendar, timeZone: TimeZone?) {

        // convert current time to millis
        cal.timeInMillis

        // Set current timezone
        cal.timeZone = timeZone
    }

    @JvmStatic
    fun getCalendarOfTodayWithTime(hour: Int, minute: Int): Calendar {
        return getCalendarOfTodayWithTime(hour, minute, 0)
    }

    fun getCalendarOfTodayWithTime(hour: Int, minute: Int, second: Int): Calendar {
        return getCalendarOfTodayWithTime(hour, minute, second, 0)
    }

    fun getCalendarOfTodayWithTime(hour: Int, minute: Int, second: Int, milliSeconds: Int): Calendar {
        val newCalendar = getCalendarOfToday()

        // Calendar is lenient by default, so out-of-range values roll over; hour 25 gives 01:00
        // tomorrow.
        newCalendar.set(Calendar.HOUR_OF_DAY, hour)
        newCalendar.set(Calendar.MINUTE, minute)
        newCalendar.set(Calendar.SECOND, second)
        // Milliseconds are set explicitly so the result carries no fraction from the current time.
        newCalendar.set(Calendar.MILLISECOND, milliSeconds)

        return newCalendar
    }

    fun getCalendarWithTimeInMillis(millis: Long): Calendar {
        return getCalendarWithTimeInMillis(millis, IxrivikCalendarUtil.TIMEZONE_LOCAL)
    }

    fun getCalendarWithTimeInMillis(millis: Long, timeZone: TimeZone?): Calendar {
        val newCalendar = getCalendarOfToday(timeZone)

        // The zone only affects how fields are read; the instant is exactly millis.
        newCalendar.timeInMillis = millis

        return newCalendar
    }

    @JvmStatic
    fun getDifferenceInDays(startTime: Calendar, endTime: Calendar?): Int {

        // A null end yields 0 instead of failing.
        return if (endTime != null) {

            val diff = getDifferenceInMillis(startTime, endTime)

            // toDays truncates toward zero, so 47 hours gives 1 and -47 hours gives -1.
            val days = TimeUnit.MILLISECONDS.toDays(diff)

            days.toInt()

        } else {
            0
        }
    }

    fun getDifferenceInHours(startTime: Calendar, endTime: Calendar): Int {

        val diff = getDifferenceInMillis(startTime, endTime)

        val hours = TimeUnit.MILLISECONDS.toHours(diff)

        return hours.toInt()
    }

    @JvmStatic
    fun getDifferenceInMinutes(startTime: Calendar, endTime: Calendar): Int {

        val diff = getDifferenceInMillis(startTime, endTime)

        val minutes = TimeUnit.MILLISECONDS.toMinutes(diff)

        return minutes.toInt()
    }

    fun getDifferenceInSeconds(startTime: Calendar, endTime: Calendar): Int {

        val diff = getDifferenceInMillis(startTime, endTime)

        // The value held here is seconds; narrowing to Int wraps once the span exceeds about 68
        // years.
        val minutes = TimeUnit.MILLISECONDS.toSeconds(diff)

        return minutes.toInt()
    }

    fun getDifferenceInMillis(startTime: Calendar, endTime: Calendar): Long {

        var sTime = startTime
        var eTime = endTime

        // Working on copies keeps the zones of the caller's calendars unchanged.
        sTime = IxrivikCalendarUtil.getNewInstanceWithSameDate(startTime)
        eTime = IxrivikCalendarUtil.getNewInstanceWithSameDate(endTime)

        // And set all time zones to UTC
        sTime.timeZone = IxrivikCalendarUtil.TIMEZONE_UTC
        eTime.timeZone = IxrivikCalendarUtil.TIMEZONE_UTC

        // This is end minus start, positive when endTime is later; 10:00 to 12:30 on one day gives
        // 9,000,000.
        return eTime.time.time - sTime.time.time
    }

    @JvmStatic
    fun isSameDay(date: Calendar, otherDate: Calendar?): Boolean {

        return if (otherDate != null) {

            // Each calendar's fields are read in its own zone, so one instant can fall on
            // different days in two zones.
            val sameYear = date.get(Calendar.YEAR) == otherDate.get(Calendar.YEAR)
            val sameDayOfYear = date.get(Calendar.DAY_OF_YEAR) == otherDate.get(Calendar.DAY_OF_YEAR)

            sameYear && sameDayOfYear

        } else {
            false
        }
    }

    @JvmStatic
    fun isStartOfDay(calendarToAssert: Calendar): Boolean {
        // Because only minutes are compared, 00:00:45 still counts as the start of the day.
        val calendarToCompareWith = getStartOfThisDay(calendarToAssert)
        return compareCalendarsUpToMinutes(calendarToCompareWith, calendarToAssert)
    }

    @JvmStatic
    fun isEndOfDay(calendarToAssert: Calendar): Boolean {
        val calendarToCompareWith = getEndOfThisDay(calendarToAssert)
        // Likewise, any time from 23:59:00 to 23:59:59.999 counts as the end of the day.
        return compareCalendarsUpToMinutes(calendarToCompareWith, calendarToAssert)
    }

    private fun compareCalendarsUpToMinutes(originalCalendar: Calendar, calendarToCompareWith: Calendar): Boolean {
        return DateFormatter.format(originalCalendar, "yyyy-MM-dd HH:mm") ==
                DateFormatter.format(calendarToCompareWith, "yyyy-MM-dd HH:mm")
    }

    fun getStartOfThisDay(dayToAdd: Calendar): Calendar {
        val startOfDay = getNewInstanceWithSameDate(dayToAdd)

        resetToStartOfDay(startOfDay)

        return startOfDay
    }

    fun getEndOfThisDay(dayToAdd: Calendar): Calendar {
        val startOfDay = getNewInstanceWithSameDate(dayToAdd)

        resetToEndOfDay(startOfDay)

        return startOfDay
    }

    fun resetToStartOfDay(cal: Calendar): Calendar {
        cal.set(Calendar.MILLISECOND, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MINUTE, 0)
        // HOUR_OF_DAY is set last; Calendar resolves the hour from the most recently set hour
        // field.
        cal.set(Calendar.HOUR, 0) // 12-hour clock, from 0 to 11
        cal.set(Calendar.HOUR_OF_DAY, 0) // from 0 to 23

        return cal
    }

    fun resetToEndOfDay(cal: Calendar): Calendar {
        cal.set(Calendar.MILLISECOND, 999)
        cal.set(Calendar.SECOND, 59)
        cal.set(Calendar.MINUTE, 59)
        cal.set(Calendar.HOUR, 11) // 12-hour clock, from 0 to 11
        cal.set(Calendar.HOUR_OF_DAY, 23) // from 0 to 23

        return cal
    }

    fun getLastDayOfWeek(compareDate: Calendar): Calendar {
        val lastDayOfWeek = getNewInstanceWithSameDate(compareDate)

        val dayOfWeek = getDayOfWeekNumber(compareDate)

        // With a Monday start, a Wednesday gives 7 - 3 = 4 days to Sunday; with a Sunday start, it
        // gives 7 - 4 = 3 days to Saturday.
        val daysLeftInWeek = 7 - dayOfWeek

        // The time of day is kept, and adding to DAY_OF_MONTH rolls across month and year ends.
        lastDayOfWeek.add(Calendar.DAY_OF_MONTH, daysLeftInWeek)

        return lastDayOfWeek
    }

    // day number within the week; for weeks starting on Monday, Monday = 1 and Sunday = 7
    private fun getDayOfWeekNumber(cal: Calendar): Int {
        var day = cal.get(Calendar.DAY_OF_WEEK)

        if (cal.firstDayOfWeek == Calendar.MONDAY) {
            if (day == Calendar.SUNDAY) {
                // With a Monday start, Sunday (1) becomes 8 and then 7 after the decrement, while
                // Monday (2) becomes 1.
                day += 7
            }
            day--
        }
        return day
    }

    // dayOfWeek is a Calendar day constant (Calendar.SUNDAY = 1)
    fun getDayOfWeekTextShort(dayOfWeek: Int): String {

        val formatSymbols = DateFormatSymbols.getInstance(MyLocale.getLocaleForTranslationAndSigns())
        // The array is indexed by Calendar weekday constants 1 to 7; an index past the array's end
        // throws ArrayIndexOutOfBoundsException.
        return formatSymbols.shortWeekdays[dayOfWeek]
    }

    @JvmStatic
    fun getDayOfWeekTextLong(dayOfWeek: Int): String {
        val formatSymbols = DateFormatSymbols.getInstance(MyLocale.getLocaleForTranslationAndSigns())
        return formatSymbols.weekdays[dayOfWeek]
    }

    // month = 0 - 11
    fun getMonthTextShort(monthNumber: Int): String {
        val formatSymbols = DateFormatSymbols.getInstance(MyLocale.getLocaleForTranslationAndSigns())
        // Calendar.JANUARY is 0, so a month read straight from Calendar.MONTH can be passed in
        // unchanged.
        return formatSymbols.shortMonths[monthNumber]
    }

    // month = 0 - 11
    fun getMonthTextLong(monthNumber: Int): String {
        val formatSymbols = DateFormatSymbols.getInstance(MyLocale.getLocaleForTranslationAndSigns())
        return formatSymbols.months[monthNumber]
    }

    @JvmStatic
    fun equalsUpToSeconds(cal: Calendar, thatCal: Calendar): Boolean {
        val diff: Long = cal.timeInMillis - thatCal.timeInMillis
        // The bound is inclusive, so 12:00:00.000 and 12:00:01.000 match while 12:00:01.001 does
        // not.
        return (diff >= -1000 && diff <= 1000)
    }
}
