/*
 * Turns an appointment's start and end times into unit indices within a working day, where each
 * hour is split into Flags.NUMBER_OF_UNITS_IN_HOUR units. Each time is first clamped to the
 * working day bounds, which come from the WorkingDayListener or, when it holds null, from today's
 * Flags start and end times. The clamped time is split into hour and minute and counted in units
 * from the start hour. The start rounds down and the end rounds up, and the end then drops one so
 * that it names the last covered unit.
 */
package com.ixrivik.android.model

import com.ixrivik.android.enums.Round
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.model.XCCAppointment
import com.ixrivik.restclient.util.IxrivikCalendarUtil
import java.util.Calendar

class CalendarBarPeriod (appointment: XCCAppointment, private val workingDayListener: WorkingDayListener) : XCCAppointmentPeriod(appointment) {

    /**
     * Uses integer division, so with 4 units an hour each unit is 15 minutes.
     */
    private val NUMBER_OF_MINUTES_IN_UNIT: Int = 60 / Flags.NUMBER_OF_UNITS_IN_HOUR

    fun getStartUnitIndex(): Int =
        getUnitIndex(startTime, Round.Down)

    /**
     * Example with a 9:00 day start, START_MINUTE 0 and 15-minute units: 9:00-10:00 gives
     * ceil(4.0) = 4, minus 1 = 3, so the bar covers units 0 to 3.
     */
    fun getEndUnitIndex(): Int =
        getUnitIndex(endTime, Round.Up) - 1

    private fun getUnitIndex(time: Calendar?, round: Round): Int {
        val timeToUse = correctTimeWhenOutsideRange(time)
        // A null time stays null after clamping and is read as 0:00.
        val hour = timeToUse?.get(Calendar.HOUR_OF_DAY) ?: 0
        val minute = timeToUse?.get(Calendar.MINUTE) ?: 0
        Log.d(this, "Tijden: uur = $hour, minuut = $minute")
        return getUnitIndex(hour, minute, round)
    }

    /**
     * Returns the time unchanged when it lies inside the bounds and passes null through; otherwise
     * it returns the bound object itself.
     */
    private fun correctTimeWhenOutsideRange(time: Calendar?): Calendar? {
        var correctedTime = time

        if (time != null) {
            val startOfDayTime: Calendar = workingDayListener.startOfDayTime ?:
                IxrivikCalendarUtil.getCalendarOfTodayWithTime(Flags.START_HOUR, Flags.START_MINUTE)
            val endOfDayTime: Calendar = workingDayListener.endOfDayTime ?:
                IxrivikCalendarUtil.getCalendarOfTodayWithTime(Flags.END_HOUR, Flags.END_MINUTE)

            when {
                time.before(startOfDayTime) -> {
                    Log.d(this, "Correctie tijden START_OF_DAY_TIME: " + startOfDayTime.time)
                    correctedTime = startOfDayTime
                }
                time.after(endOfDayTime) -> {
                    Log.d(this, "Correctie tijden END_OF_DAY_TIME: " + endOfDayTime.time)
                    correctedTime = endOfDayTime
                }
                else -> {
                    // do nothing, all is well
                }
            }

        }
        return correctedTime
    }

    private fun getUnitIndex(hour: Int, minute: Int, round: Round): Int {
        val extraUnits = getExtraUnitsForMinutes(minute, round)
        val startTime = workingDayListener.startOfDayTime ?:
            IxrivikCalendarUtil.getCalendarOfTodayWithTime(Flags.START_HOUR, Flags.START_MINUTE)
        // Only the start hour is subtracted here; the start minute is handled in
        // getExtraUnitsForMinutes. Example with an 8:00 start, 15-minute units and Round.Up at
        // 9:40: ceil(40/15) = 3, so the index is (9-8)*4+3 = 7.
        return (hour - startTime.get(Calendar.HOUR_OF_DAY)) * Flags.NUMBER_OF_UNITS_IN_HOUR + extraUnits
    }

    private fun getExtraUnitsForMinutes(minutes: Int, round: Round): Int {
        // The result is negative when minutes is below START_MINUTE, and floor or ceil then rounds
        // toward more or fewer units as usual.
        val value = (minutes - Flags.START_MINUTE) / NUMBER_OF_MINUTES_IN_UNIT.toDouble()
        return when(round) {
            Round.Down -> Math.floor(value)
            Round.Up -> Math.ceil(value)
            else -> 0.0
        }.toInt()
    }

    /**
     * A null bound makes callers fall back to the Flags defaults for today.
     */
    interface WorkingDayListener {
        var startOfDayTime: Calendar?
        var endOfDayTime: Calendar?
    }

}
