/*
 * Compares an edited model with its original through the patchers and checks the JSON patch
 * operations produced. The communication patcher is checked for contents only, and the appointment
 * patcher for changes to plain fields, participants, calendars and recurrence. Times are built in
 * Amsterdam and expected back in UTC.
 */
package com.ixrivik.restclient.json.patchers

import com.ixrivik.android.enums.AddressableType
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.AppointmentParticipant
import com.ixrivik.restclient.model.Comment
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.model.Recurrence
import com.ixrivik.restclient.model.UserStatus
import com.ixrivik.restclient.model.XCCAppointment
import com.ixrivik.restclient.model.XCCCalendar
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar
import java.util.TimeZone

class PatchersTest {

    /**
     * clear() zeroes the seconds and milliseconds, so only the given hour and minute are set, on 1
     * July 2024 in Amsterdam.
     */
    private fun at(h: Int, m: Int = 0) = Calendar.getInstance(TimeZone.getTimeZone("Europe/Amsterdam"))
        .apply { clear(); set(2024, Calendar.JULY, 1, h, m) }

    private fun participant(oid: String?, person: String) =
        AppointmentParticipant(oid, AddressableReference(person, AddressableType.PERSON, "P $person"))

    private fun call(text: String) = Communication("c1", Communication.CommunicationType.CALL_LOG, "Call")
        .apply { contents = Comment("k1", text) }

    @Test
    fun communicationPatchSendsOnlyChangedContents() {
        // The subject differs too, yet only /contents is expected, so a subject change alone
        // yields no operation.
        val edited = call("Called back").apply { subject = "Called back" }
        assertEquals("""{"operations":[{"op":"replace","path":"/contents","value":"Called back"}]}""",
            CommunicationPatcher().getJson(edited, call("Called")))
        // Equal contents give an empty operations list, not a missing one.
        assertEquals("""{"operations":[]}""", CommunicationPatcher().getJson(call("Called"), call("Called")))
    }

    @Test
    fun appointmentPatchListsFieldParticipantCalendarAndRecurrenceChanges() {
        val original = XCCAppointment.Builder(at(10), at(11)).setOid("a1").setSubject("Plan")
            .setParticipants(listOf(participant("ap1", "p1"), participant("ap2", "p2")))
            .setCalendars(listOf(XCCCalendar("c1", "Mine"))).build()
        val week = Recurrence.WeekRecurrences().apply { setRecurrentOnDay(Recurrence.WeekRecurrences.WeekDay.MONDAY) }
        // Builder(original) copies every field, so only the setters called here differ from the
        // original.
        val edited = XCCAppointment.Builder(original).setSubject("Review").setEndTime(at(12, 30))
            .setUserStatus(UserStatus.DONT_DISTURB)
            .setParticipants(listOf(participant("ap1", "p1"), participant(null, "p3")))
            .setCalendars(listOf(XCCCalendar("c1", "Mine"), XCCCalendar("c2", "Team")))
            .setRecurrence(Recurrence.Builder(at(10)).setRecurrenceType(Recurrence.RecurrenceType.WEEKLY)
                .setWeekRecurrences(week).build())
            .build()
        // Summer time in Amsterdam is UTC+2, so 12:30 gives 10:30 and 10:00 gives 08:00. ap2 is
        // removed by its oid; p3 has no oid and is added at its list position 1; unchanged ap1 and
        // c1 produce no operations.
        assertEquals(listOf(
            "REPLACE /subject Review",
            "REPLACE /endtime 2024-07-01 10:30:00",
            "REPLACE /userStatus dont_disturb",
            "REMOVE /participants/ap2 null",
            "ADD /participants/1 p3",
            "ADD /calendars c2",
            "REPLACE /firstRecurrenceDate 2024-07-01 08:00:00",
            "REPLACE /recurrenceType weekly",
            "REPLACE /monday true"),
            XCCAppointmentPatcher().getPatchOperationsForObject(edited, original)
                .map { "${it.operator} ${it.path} ${it.value}" })
    }
}
