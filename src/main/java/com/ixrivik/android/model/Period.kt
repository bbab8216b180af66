/*
 * Represents a serializable span between two Calendar moments and answers day, week and month
 * comparisons against other periods or dates. Day arithmetic is delegated to IxrivikCalendarUtil,
 * and the Period overloads compare against the other period's start or end time.
 */
package com.ixrivik.android.model

import com.ixrivik.restclient.util.IxrivikCalendarUtil
import com.ixrivik.restclient.validation.Validateable
import java.io.Serializable
import java.util.Calendar

open class Period @Throws(IllegalArgumentException::class) constructor(open val startTime: Calendar,
                  open val endTime: Calendar) : Validateable, Serializable {

    val isWithinSingleDay: Boolean
        get() = startsSameDay(endTime)

    val differenceInDays: Int
        get() = IxrivikCalendarUtil.getDifferenceInDays(startTime, endTime)

    /**
     * Counts both end days, so a difference in days of 0 gives 1.
     */
    val numberOfDays: Int get() {
        return differenceInDays + 1
    }

    /**
     * True when this period lies strictly inside the other, the other's start falls in [start,
     * end), or its end falls in (start, end]. Example: this 10:00–12:00 against 12:00–13:00 gives
     * false, because sharing only the boundary instant is not overlap.
     */
    fun isOverlapping(otherPeriod: Period): Boolean {
        val moreRecentStartTime = otherPeriod.startTime
        val earlierEndTime = otherPeriod.endTime

        return startTime.after(moreRecentStartTime) && endTime.before(earlierEndTime) ||
            isInsideOrEqualsStartTime(moreRecentStartTime) ||
            isInsideOrEqualsEndTime(earlierEndTime)
    }

    private fun isInsideOrEqualsStartTime(moment: Calendar): Boolean {
        return !moment.before(startTime) && endTime.after(moment)
    }

    private fun isInsideOrEqualsEndTime(moment: Calendar): Boolean {
        return !moment.after(endTime) && startTime.before(moment)
    }

    fun startsSameDay(otherPeriod: Period?): Boolean {
        return startsSameDay(otherPeriod?.startTime)
    }

    fun startsSameDay(otherDate: Calendar?): Boolean {
        return IxrivikCalendarUtil.isSameDay(startTime, otherDate)
    }

    fun endsSameDay(otherPeriod: Period?): Boolean {
        return endsSameDay(otherPeriod?.endTime)
    }

    fun endsSameDay(otherDate: Calendar?): Boolean {
        return IxrivikCalendarUtil.isSameDay(endTime, otherDate)
    }

    fun startsSameWeek(otherPeriod: Period?): Boolean {
        return startsSameWeek(otherPeriod?.startTime)
    }

    /**
     * Week numbers alone repeat every year, so the day difference must also be at most
     * DAYS_IN_WEEK.
     */
    fun startsSameWeek(otherDate: Calendar?): Boolean {
        val isWithinSameWeek = startTime.get(Calendar.WEEK_OF_YEAR) ==
            otherDate?.get(Calendar.WEEK_OF_YEAR)
        return IxrivikCalendarUtil.getDifferenceInDays(startTime, otherDate) <= DAYS_IN_WEEK &&
            isWithinSameWeek
    }

    fun startsSameMonth(otherPeriod: Period?): Boolean {
        return startsSameMonth(otherPeriod?.startTime)
    }

    /**
     * A null date makes both comparisons false.
     */
    fun startsSameMonth(otherDate: Calendar?): Boolean {
        val isWithinSameYear = startTime.get(Calendar.YEAR) == otherDate?.get(Calendar.YEAR)
        val isWithinSameMonth = startTime.get(Calendar.MONTH) == otherDate?.get(Calendar.MONTH)
        return isWithinSameYear && isWithinSameMonth
    }

    override fun toString(): String = startTime.time.toString() + " > " + endTime.time

    companion object {

        private const val DAYS_IN_WEEK = 7

        /**
         * Spans the current day from its start to its end, as computed by IxrivikCalendarUtil.
         */
        fun getToday(): Period {
            val now = IxrivikCalendarUtil.getCalendarOfToday()
            val startOfDay = IxrivikCalendarUtil.getStartOfThisDay(now)
            val endOfDay = IxrivikCalendarUtil.getEndOfThisDay(now)
            return Period(startOfDay, endOfDay)
        }
    }
}
