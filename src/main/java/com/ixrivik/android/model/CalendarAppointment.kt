/*
 * Wraps an XCCAppointment for calendar display and adds formatted texts and header labels. It
 * keeps two periods: the original appointment times and a virtual period that starts out the same
 * and can be replaced with setVirtualPeriod. startTime, endTime, date and the headers follow the
 * virtual period. startText, endText and the OriginalAppointment values read the original times
 * through the superclass. The transient Context is used only for string resources, and the
 * companion builds an empty appointment covering one whole day.
 */
package com.ixrivik.android.model

import android.content.Context

import com.ixrivik.android.R
import com.ixrivik.android.util.data.Me
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AppointmentParticipant
import com.ixrivik.restclient.model.Entity
import com.ixrivik.restclient.model.Recurrence
import com.ixrivik.restclient.model.UserStatus
import com.ixrivik.restclient.model.XCCAppointment
import com.ixrivik.restclient.util.DateFormatter
import com.ixrivik.restclient.util.IxrivikCalendarUtil

import java.util.Calendar

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CalendarAppointment : XCCAppointmentPeriod {
    @Transient
    private val context: Context
    /**
     * Fixed at construction; startsSameDay and endsSameDay compare against it.
     */
    private val originalAppointmentPeriod: Period
    /**
     * Nullable in type, but every assignment in this class is non-null, which the !! in startTime
     * and endTime relies on.
     */
    private var virtualPeriod: Period?

    constructor(context: Context, appointment: XCCAppointment) : super(appointment) {
        this.context = context
        originalAppointmentPeriod = Period(appointment.startTime, appointment.endTime)
        // Starts as the very same Period object, so before any setVirtualPeriod call both views
        // give the original times.
        virtualPeriod = originalAppointmentPeriod
    }

    val startTimeOriginalAppointment: Calendar
        get() = super.startTime
    val endTimeOriginalAppointment: Calendar
        get() = super.endTime
    val isNewAppointment: Boolean
        get() = oid == null
    val oid: String?
        get() = xccAppointment.oid
    val commonName: String
        get() = xccAppointment.commonName
    val subject: String
        get() = xccAppointment.subject
    val isAllDay: Boolean
        get() = xccAppointment.isAllDay
    /**
     * Follows the virtual start, so dayOfWeekShortText and dayOfMonthText do as well.
     */
    val date: Calendar
        get() = startTime
    val dayOfWeekShortText: String
        get() = DateFormatter.format(date, "EEE")
    val dayOfMonthText: String
        get() = date[Calendar.DAY_OF_MONTH].toString()

    /**
     * Changes startTime, endTime, date and both headers, but not startText or endText, which
     * always format the original times.
     */
    fun setVirtualPeriod(startTime: Calendar, endTime: Calendar) {
        virtualPeriod = Period(startTime, endTime)
    }

    override val startTime: Calendar
        get() = virtualPeriod!!.startTime
    override val endTime: Calendar
        get() = virtualPeriod!!.endTime
    /**
     * Uses the HH:mm time when startsSameDay holds against the original period, else a d MMMM
     * date, e.g. 09:30 or, in an English locale, 14 March.
     */
    val startText: String
        get() = if (startsSameDay(originalAppointmentPeriod)) startTimeText else startDateText
    val endText: String
        get() = if (endsSameDay(originalAppointmentPeriod)) endTimeText else endDateText
    private val startTimeText: String
        get() = DateFormatter.format(startTimeOriginalAppointment, "HH:mm")
    private val endTimeText: String
        get() = DateFormatter.format(endTimeOriginalAppointment, "HH:mm")
    private val startDateText: String
        get() = DateFormatter.format(startTimeOriginalAppointment, "d MMMM")
    private val endDateText: String
        get() = DateFormatter.format(endTimeOriginalAppointment, "d MMMM")
    /**
     * The week number comes from the virtual start, so it depends on the Calendar's own week
     * rules.
     */
    val weekNumberHeaderText: String
        get() = context.getString(R.string.week) + context.getString(R.string.space) + startTime[Calendar.WEEK_OF_YEAR]
    /**
     * Spans the virtual start's month and the month of the last day of that week from
     * IxrivikCalendarUtil.
     */
    val monthAndYearHeaderText: String
        get() {
            val startDate = startTime
            val lastDayOfWeek = IxrivikCalendarUtil.getLastDayOfWeek(startDate)

            return getFinalMonthAndYearHeaderText(
                DateFormatter.format(startDate, "MMMM"),
                startDate[Calendar.YEAR].toString(),
                DateFormatter.format(lastDayOfWeek, "MMMM"),
                lastDayOfWeek[Calendar.YEAR].toString()
            )
        }
    /**
     * Examples: March to March in year Y gives March Y; March to April in Y gives March / April Y;
     * December Y to January Y+1 gives December Y / January Y+1.
     */
    private fun getFinalMonthAndYearHeaderText(
        startTimeMonth: String,
        startTimeYear: String,
        endTimeMonth: String,
        endTimeYear: String
    ): String {
        val space = context.getString(R.string.space)
        val dividerSymbol = "$space/$space"

        var finalMonthAndYearHeaderText = "$startTimeMonth$space$startTimeYear"
        // Month names are compared first, so equal names yield only the start month and year.
        if (startTimeMonth != endTimeMonth) {
            finalMonthAndYearHeaderText = if (startTimeYear != endTimeYear) {
                finalMonthAndYearHeaderText.plus("$dividerSymbol$endTimeMonth$space$endTimeYear")
            } else {
                "$startTimeMonth$dividerSymbol$endTimeMonth$space$startTimeYear"
            }
        }
        return finalMonthAndYearHeaderText
    }

    val participants: List<AppointmentParticipant>
        get() = xccAppointment.participants
    val status: UserStatus
        get() = xccAppointment.userStatus
    val note: String
        get() {
            val comment = xccAppointment.comment
            // An appointment without a comment has an empty note, so hasNote is then false.
            return if (comment != null) comment.content else ""
        }
    val recurrence: Recurrence
        get() = xccAppointment.recurrence
    val location: String
        get() = xccAppointment.location
    val locationArea: String
        get() = if (subject.contains("area", ignoreCase = false)) "*Area*" else ""
    val notificationTime: Calendar
        get() = IxrivikCalendarUtil.getCalendarOfToday()

    fun hasNote(): Boolean {
        return note.isNotEmpty()
    }

    val permissions: Entity.AccessPermissions
        get() {
            return xccAppointment.permissions
        }

    override fun toString(): String {
        return super.toString() + " Original appointment: " + xccAppointment.toString()
    }

    companion object : KoinComponent {
        val me: Me by inject()

        /**
         * Spans from the start to the end of the given day, with the calendar owner as the only
         * participant.
         */
        fun createNewEmptyDayAppointment(
            context: Context,
            dateForAppointment: Calendar,
            ownerOfCalendar: Addressable
        ): CalendarAppointment {
            val startTime = IxrivikCalendarUtil.getStartOfThisDay(dateForAppointment)
            val endTime = IxrivikCalendarUtil.getEndOfThisDay(dateForAppointment)

            val participants = ArrayList<AppointmentParticipant>()
            participants.add(AppointmentParticipant(ownerOfCalendar))

            val xccAppointment = XCCAppointment.Builder(startTime, endTime)
                .setParticipants(participants)
                .build()

            // Set after building, so permissions on the new appointment match the owner's.
            xccAppointment.permissions = ownerOfCalendar.permissions

            return CalendarAppointment(context, xccAppointment)
        }
    }
}
