/*
 * Turns loaded XCC appointments into the display list for a period. Appointments without a start
 * time are dropped. Each multi-day appointment is split into per-day virtual appointments clipped
 * to the loaded period. Every day of the period on which no appointment starts gets an empty-day
 * placeholder for the calendar owner, and the result is sorted by start time. Empty days are
 * detected after splitting, so the per-day pieces are among the appointments checked.
 */
package com.ixrivik.android.util

import android.content.Context
import com.ixrivik.android.model.CalendarAppointment
import com.ixrivik.android.model.Period
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.XCCAppointment
import com.ixrivik.restclient.util.IxrivikCalendarUtil
import java.util.Calendar
import java.util.Collections

class CalendarAppointmentUtil {

    /**
     * Works on a list built here, so the caller's xccAppointments list is never added to or
     * removed from.
     */
    fun createFromLoadedXccAppointmentList(context: Context, xccAppointments: List<XCCAppointment>, loadedPeriod: Period, ownerOfCalendar: Addressable): List<CalendarAppointment> {
        val appointments = createCalendarAppointmentListFrom(context, xccAppointments)
        Log.d(this, "# Appointments: " + appointments!!.size)
        addAppointmentsSpanningSeveralDays(context, appointments, loadedPeriod)
        Log.d(this, "# Appointments after spanning several days: " + appointments.size)
        addEmptyDayAppointments(context, appointments, loadedPeriod, ownerOfCalendar)
        Log.d(this, "# Appointments after adding empty days: " + appointments.size)

        return sortAppointments(appointments)
    }

    private fun createCalendarAppointmentListFrom(context: Context, xccAppointments: List<XCCAppointment>?): MutableList<CalendarAppointment> {

        val appointments = ArrayList<CalendarAppointment>()
        // A null list throws NullPointerException through the non-null assertion.
        for (xccAppointment in xccAppointments!!) {

            // Entries without a start time are skipped and never reach the calendar.
            if (xccAppointment.startTime != null) {
                appointments.add(CalendarAppointment(context, xccAppointment))

            }
        }

        return appointments
    }

    // Replaces each appointment spanning several days by one virtual appointment per day within the loaded period.
    private fun addAppointmentsSpanningSeveralDays(context: Context, appointments: MutableList<CalendarAppointment>?, loadedPeriod: Period) {

        // Changes are collected separately and applied after the loop, because modifying
        // appointments while iterating over it would throw ConcurrentModificationException.
        val appointmentsToRemove = ArrayList<CalendarAppointment>()
        val appointmentsToAdd = ArrayList<CalendarAppointment>()

        for (appointment in appointments!!) {
            if (!appointment.isWithinSingleDay) {

                Log.d(this, ">>> Appointment not within a single day: $appointment")
                appointmentsToRemove.add(appointment)
                Log.d(this, "Remove this appointment because it has the wrong end time: $appointment")

                val xccAppointment = appointment.xccAppointment

                // The first piece starts at the original start time, or at midnight of the
                // period's first day when the appointment began earlier.
                var tempStart = getFirstVirtualStartTime(appointment, loadedPeriod.startTime) // 1st, 2nd, etc. day
                val finalEnd = getFinalEndTime(appointment, loadedPeriod.endTime!!)

                var currentDay: Calendar
                // Example: for a three-day period and an appointment from Mon 22:00 to Wed 02:00,
                // this yields Mon 22:00 to end of Mon, Tue midnight to end of Tue, and Wed
                // midnight to 02:00. The loop stops once the remaining span fits in one day, and
                // never makes more than numberOfDays pieces.
                for (day in 1..loadedPeriod.numberOfDays) {
                    if (day == 1) {
                        currentDay = tempStart
                    } else {
                        // Later pieces start at midnight of the day after the previous piece's
                        // day.
                        currentDay = IxrivikCalendarUtil.getStartOfThisDay(tempStart)
                        currentDay.add(Calendar.DAY_OF_YEAR, 1)
                        tempStart = currentDay
                    }
                    val dayPeriod = Period(currentDay, finalEnd)

                    val end: Calendar = if (dayPeriod.isWithinSingleDay!!) finalEnd else IxrivikCalendarUtil.getEndOfThisDay(currentDay)

                    // Each appointment to be added gets its own copy of the XCC appointment
                    val clonedXccAppointment = XCCAppointment.Builder(xccAppointment).build()

                    val appointmentToAdd = CalendarAppointment(context, clonedXccAppointment)
                    appointmentToAdd.setVirtualPeriod(currentDay, end)
                    appointmentsToAdd.add(appointmentToAdd)

                    Log.v(this, "Appointment to add: $appointmentToAdd")
                    if (dayPeriod.isWithinSingleDay!!)
                        break
                }
            }
        }

        // Replace the original appointments by the per-day ones
        appointments.removeAll(appointmentsToRemove)
        appointments.addAll(appointmentsToAdd)
    }

    private fun getFirstVirtualStartTime(appointment: CalendarAppointment, loadedPeriodStartTime: Calendar): Calendar {
        val startTimeOriginalAppointment = appointment.startTimeOriginalAppointment
        return if (startTimeOriginalAppointment!!.before(loadedPeriodStartTime)) {
            IxrivikCalendarUtil.getStartOfThisDay(loadedPeriodStartTime)
        } else {
            IxrivikCalendarUtil.getNewInstanceWithSameDate(startTimeOriginalAppointment)
        }
    }

    private fun getFinalEndTime(appointment: CalendarAppointment, loadedPeriodEndTime: Calendar): Calendar {
        val endTimeOriginalAppointment = appointment.endTimeOriginalAppointment
        // The end is clipped to the end of the period's last day, so pieces never run past the
        // loaded period.
        return if (endTimeOriginalAppointment!!.after(loadedPeriodEndTime)) {
            IxrivikCalendarUtil.getEndOfThisDay(loadedPeriodEndTime)
        } else {
            IxrivikCalendarUtil.getNewInstanceWithSameDate(endTimeOriginalAppointment)
        }
    }

    private fun addEmptyDayAppointments(context: Context, appointments: MutableList<CalendarAppointment>, loadedPeriod: Period, ownerOfCalendar: Addressable) {
        val numberOfDays = loadedPeriod.numberOfDays
        val day = IxrivikCalendarUtil.getNewInstanceWithSameDate(loadedPeriod.startTime)

        for (i in 0 until numberOfDays) {

            // A day counts as occupied when startsSameDay matches any appointment, including the
            // split pieces added above.
            if (!hasAppointmentThisDay(appointments, day)) {
                val emptyDayAppointment = CalendarAppointment.createNewEmptyDayAppointment(context, day, ownerOfCalendar)
                appointments.add(emptyDayAppointment)
            }
            day.add(Calendar.DAY_OF_YEAR, 1)
        }
    }

    private fun hasAppointmentThisDay(appointments: List<CalendarAppointment>, thisDay: Calendar?): Boolean {
        for (appointment in appointments) {
            if (appointment.startsSameDay(thisDay)) {
                return true
            }
        }
        return false
    }

    private fun sortAppointments(appointments: MutableList<CalendarAppointment>): List<CalendarAppointment> {
        if (!appointments.isEmpty()) {
            // Ordering uses startTime only; Collections.sort is stable, so appointments with equal
            // start times keep their current order.
            val appointmentComparator = Comparator<CalendarAppointment> { appointmentA, appointmentB -> appointmentA.startTime.compareTo(appointmentB.startTime) }

            Collections.sort(appointments, appointmentComparator)
        }
        return appointments
    }
}
