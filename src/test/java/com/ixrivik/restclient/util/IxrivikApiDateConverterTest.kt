/*
 * Checks IxrivikApiDateConverter in both directions: date-times are written and read in UTC, while
 * date-only values keep the calendar's own date. The JVM default zone is set to New York for each
 * test and restored afterwards, so any result that quietly used the default zone would differ from
 * those expected.
 */
package com.ixrivik.restclient.util

import com.ixrivik.restclient.util.IxrivikApiDateConverter.getCalendarFromIxrivikApiDateTimeString
import com.ixrivik.restclient.util.IxrivikApiDateConverter.getCalendarFromIxrivikApiString
import com.ixrivik.restclient.util.IxrivikApiDateConverter.getIxrivikApiDateTimeString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import java.text.ParseException
import java.util.Calendar
import java.util.TimeZone

class IxrivikApiDateConverterTest {

    /**
     * Captured when the test instance is created, before setUp changes the default, and restored
     * in tearDown.
     */
    private val savedZone = TimeZone.getDefault()

    @Before
    fun setUp() = TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))

    @After
    fun tearDown() = TimeZone.setDefault(savedZone)

    /**
     * Returns epoch milliseconds for a whole hour in July 2024 in UTC, for comparison against
     * parsed calendars.
     */
    private fun utc(day: Int, hour: Int) = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        .apply { clear(); set(2024, Calendar.JULY, day, hour, 0) }.timeInMillis

    @Test
    fun localCalendarIsWrittenInUtcOrAsItsOwnDate() {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Amsterdam"))
            .apply { clear(); set(2024, Calendar.JULY, 1, 0, 30) }
        // 00:30 in Amsterdam summer time is 22:30 UTC the day before, while the date-only form
        // keeps the calendar's own day.
        assertEquals("2024-06-30 22:30:00", getIxrivikApiDateTimeString(cal, false))
        assertEquals("2024-07-01", getIxrivikApiDateTimeString(cal, true))
        // Formatting must not change the zone of the calendar passed in.
        assertEquals("Europe/Amsterdam", cal.timeZone.id)
    }

    @Test
    fun utcStringIsReadIntoTheLocalZone() {
        // The string is read as UTC, so the instant is 12:00 UTC, though the calendar is returned
        // in the local zone; writing it back gives the same string.
        val cal = getCalendarFromIxrivikApiString("2024-07-01 12:00:00", false)
        assertEquals(utc(1, 12), cal.timeInMillis)
        assertEquals(IxrivikCalendarUtil.TIMEZONE_LOCAL.id, cal.timeZone.id)
        assertEquals("2024-07-01 12:00:00", getIxrivikApiDateTimeString(cal, false))
    }

    @Test
    fun dateOnlyStringsKeepTheirDayAndBadTextThrows() {
        // A date-only string is parsed in UTC, so its day stays 1 whatever the default zone is.
        val day = getCalendarFromIxrivikApiString("2024-07-01", true)
        assertEquals("UTC", day.timeZone.id)
        assertEquals(1, day.get(Calendar.DAY_OF_MONTH))
        // The date-time reader also accepts a bare date, as midnight UTC.
        assertEquals(utc(1, 0), getCalendarFromIxrivikApiDateTimeString("2024-07-01").timeInMillis)
        assertThrows(ParseException::class.java) { getCalendarFromIxrivikApiString("1 July", false) }
    }
}
