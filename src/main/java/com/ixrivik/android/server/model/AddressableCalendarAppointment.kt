/*
 * Holds one calendar appointment in the JSON shape that Gson reads and writes, with each property
 * tied to a wire key by its SerializedName annotation. The data falls into groups: identity and
 * timing, location and status, nested lists of participants, calendars and reminders, recurrence
 * settings with per-weekday flags, and a comment. Keys and property names differ in places, such
 * as locationString for location, internal for isInternal, recurrenceInterval for interval and
 * monday for weekRecurrenceMonday. A property can be renamed freely, but changing a key breaks the
 * JSON mapping.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName
import com.ixrivik.restclient.model.AppointmentReminder
import com.ixrivik.restclient.model.Entity
import com.ixrivik.restclient.model.Recurrence
import com.ixrivik.restclient.model.UserStatus
import com.ixrivik.restclient.model.XCCCalendar

/**
 * When built from Kotlin code, objectType defaults to XCCAppointment, the day-span and internal
 * flags to false, and recurrenceCount and interval to -1. Most other fields are nullable and have
 * no default, so the caller must pass every one of them, even as null.
 */
data class AddressableCalendarAppointment(
    @SerializedName("oid") val oid: String?,
    @SerializedName("commonName") val commonName: String,
    @SerializedName("objectType") val objectType: String = "XCCAppointment",
    @SerializedName("subject") val subject: String?,
    @SerializedName("starttime") val startTime: String?,
    @SerializedName("endtime") val endTime: String?,

    @SerializedName("allStartDay") val allStartDay: Boolean = false,
    @SerializedName("allEndDay") val allEndDay: Boolean = false,

    @SerializedName("locationString") val location: String?,
    @SerializedName("internal") val isInternal: Boolean = false,
    @SerializedName("userStatus") val userStatus: UserStatus?,
    @SerializedName("participants") val participants: List<AppointmentParticipant>?,
    @SerializedName("calendars") val calendars: List<XCCCalendar>?,
    @SerializedName("reminders") val reminders: List<AppointmentReminder>?,
    @SerializedName("permissions") val permissions: Entity.AccessPermissions?,

    @SerializedName("isRecurrence") val isRecurrence: Boolean?,
    @SerializedName("recurrenceType") val recurrenceType: Recurrence.RecurrenceType?,
    @SerializedName("firstRecurrenceDate") val firstRecurrenceDate: String?,
    @SerializedName("lastRecurrenceDate") val lastRecurrenceDate: String?,
    @SerializedName("recurrenceTerminationType") val recurrenceTerminationType: Recurrence.TerminationType?,
    @SerializedName("recurrenceTerminationDate") val recurrenceTerminationDate: String?,
    @SerializedName("recurrenceCount") val recurrenceCount: Int = -1,

    @SerializedName("recurrenceInterval") val interval: Int = -1,
    @SerializedName("monthRecurrenceType") val monthRecurrenceType: Recurrence.MonthRecurrenceType?,
    // Week Recurrence
    @SerializedName("monday") val weekRecurrenceMonday: Boolean?,
    @SerializedName("tuesday") val weekRecurrenceTuesday: Boolean?,
    @SerializedName("wednesday") val weekRecurrenceWednesday: Boolean?,
    @SerializedName("thursday") val weekRecurrenceThursday: Boolean?,
    @SerializedName("friday") val weekRecurrenceFriday: Boolean?,
    @SerializedName("saturday") val weekRecurrenceSaturday: Boolean?,
    @SerializedName("sunday") val weekRecurrenceSunday: Boolean?,
    @SerializedName("comment") val comment: AppointmentComment?,
)
