/*
 * Checks the connect-parameter, recurrence and appointment validators by building objects through
 * small helpers and comparing the error type each validator throws. The error and type extensions
 * turn a thrown ValidationException into a value, null when validation passes, so each rule is one
 * assertEquals. Dates come from one fixed time zone with the unset fields cleared, so the week-day
 * checks give the same result on any machine.
 */
package com.ixrivik.restclient.validation

import com.ixrivik.android.enums.AddressableType
import com.ixrivik.restclient.IxrivikConnectParameters
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.AppointmentParticipant
import com.ixrivik.restclient.model.Recurrence
import com.ixrivik.restclient.model.Recurrence.TerminationType
import com.ixrivik.restclient.model.Recurrence.WeekRecurrences.WeekDay
import com.ixrivik.restclient.model.UserStatus
import com.ixrivik.restclient.model.XCCAppointment
import com.ixrivik.restclient.validation.AppointmentValidator.AppointmentValidationErrorType as A
import com.ixrivik.restclient.validation.IxrivikConnectParametersValidator.IxrivikConnectParametersValidationErrorType as C
import com.ixrivik.restclient.validation.RecurrenceValidator.RecurrenceValidationErrorType as R
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar
import java.util.TimeZone

class ValidatorsTest {

    /**
     * Only ValidationException is caught. Any other exception escapes and fails the test, so null
     * here means validate returned normally.
     */
    private fun <T : Validateable> Validator<T>.error(o: T?) =
        try { validate(o); null } catch (e: ValidationException) { e }

    private fun <T : Validateable> Validator<T>.type(o: T?) = error(o)?.validationErrorType

    // 2024-07-01 is a Monday
    private fun day(d: Int, h: Int = 10) = Calendar.getInstance(TimeZone.getTimeZone("Europe/Amsterdam"))
        .apply { clear(); set(2024, Calendar.JULY, d, h, 0) }

    /**
     * The defaults (tenant "master", port 0, database "db", timeout 60000) pass, as the first test
     * shows. Each rule test changes one argument from them.
     */
    private fun xcp(host: String?, tenant: String = "master", port: Int = 0, db: String? = "db", timeout: Int = 60000) =
        IxrivikConnectParameters(host, port, "app.example.com", db, tenant, "api", "v1", null, timeout, 120000)

    /**
     * Returns the builder unbuilt, so a test can add a termination or an interval before build.
     * With no days given, the week set stays empty.
     */
    private fun weekly(first: Calendar?, vararg days: WeekDay) = Recurrence.Builder(first)
        .setRecurrenceType(Recurrence.RecurrenceType.WEEKLY)
        .setWeekRecurrences(Recurrence.WeekRecurrences().apply { days.forEach { setRecurrentOnDay(it) } })

    /**
     * Starts at day 1 10:00 and by default ends at 11:00. Each reference becomes one
     * AppointmentParticipant, in the given order.
     */
    private fun appt(vararg people: AddressableReference, end: Calendar = day(1, 11)) =
        XCCAppointment.Builder(day(1), end).setSubject("Plan")
            .setParticipants(people.map { AppointmentParticipant(it) }).build()

    private fun person(oid: String?) = AddressableReference(oid, AddressableType.PERSON, "P $oid")

    @Test
    fun connectParametersPassWithTheSchemeStripped() {
        val p = xcp("https://pbx.example.com")
        IxrivikConnectParametersValidator().validate(p)
        // validate changes the object it checks: after it, webHost no longer carries the scheme.
        assertEquals("pbx.example.com", p.webHost)
    }

    @Test
    fun connectParametersRules() {
        val v = IxrivikConnectParametersValidator()
        // 65535 passes and 65536 fails, so the upper port bound is inclusive at 65535.
        assertEquals(null, v.type(xcp("pbx.example.com", port = 65535)))
        assertEquals(C.INVALID_PORT, v.type(xcp("pbx.example.com", port = 65536)))
        assertEquals(C.INVALID_TENANT, v.type(xcp("pbx.example.com", tenant = "")))
        assertEquals(C.NULL_WEB_HOST, v.type(xcp(null)))
        assertEquals(C.NULL_DATABASE, v.type(xcp("pbx.example.com", db = null)))
        assertEquals(C.INVALID_CONNECT_TIMEOUT, v.type(xcp("pbx.example.com", timeout = 0)))
        // A scheme is stripped, but a path after the host or a space inside it makes the host
        // invalid.
        assertEquals(C.INVALID_WEB_HOST, v.type(xcp("pbx.example.com/app")))
        assertEquals(C.INVALID_WEB_HOST, v.type(xcp("pbx example.com")))
    }

    @Test
    fun weeklyRecurrenceUntilAnEndDateIsValid() {
        // Day 1 is a Monday, matching the only week day, and day 29 is four weeks later.
        RecurrenceValidator().validate(weekly(day(1), WeekDay.MONDAY)
            .setTerminationType(TerminationType.END_DATE).setTerminationDate(day(29)).build())
    }

    @Test
    fun recurrenceRules() {
        val v = RecurrenceValidator()
        assertEquals(null, v.type(Recurrence.getNoRecurrence()))
        // A null object gives the generic OBJECT_NULL type from Validator, not a
        // recurrence-specific one.
        assertEquals(Validator.ObjectValidationErrorType.OBJECT_NULL, v.type(null))
        assertEquals(R.NULL_FIRST_DATE, v.type(weekly(null, WeekDay.MONDAY).build()))
        assertEquals(R.WEEK_RECURRENCE_WITHOUT_WEEK_DAYS, v.type(weekly(day(1)).build()))
        // Day 2 is a Tuesday, so the first date falls on none of the chosen week days.
        assertEquals(R.FIRST_DATE_CONFLICTING_WITH_WEEK_RECURRENCES, v.type(weekly(day(2), WeekDay.MONDAY).build()))
        assertEquals(R.NULL_LAST_DATE, v.type(weekly(day(1), WeekDay.MONDAY).setTerminationType(TerminationType.END_DATE).build()))
        assertEquals(R.LAST_DATE_BEFORE_FIRST_DATE, v.type(weekly(day(8), WeekDay.MONDAY)
            .setTerminationType(TerminationType.END_DATE).setTerminationDate(day(1)).build()))
        assertEquals(R.COUNT_TOO_LOW, v.type(weekly(day(1), WeekDay.MONDAY).setTerminationType(TerminationType.COUNT).setCount(0).build()))
        assertEquals(R.INTERVAL_TOO_LOW, v.type(weekly(day(1), WeekDay.MONDAY).setInterval(-1).build()))
        // A null recurrence type makes validation hit a NullPointerException. The validator
        // reports it as VALIDATION_FAILED and keeps that exception as the cause.
        val broken = v.error(Recurrence.Builder(day(1)).setRecurrenceType(null).build())!!
        assertEquals(ValidationException.BaseValidationErrorType.VALIDATION_FAILED, broken.validationErrorType)
        assertEquals(NullPointerException::class.java, broken.cause!!.javaClass)
    }

    @Test
    fun appointmentWithAPersonAndAFallbackParticipantIsValid() {
        AppointmentValidator().validate(appt(person("p1"), AddressableReference.createIncompleteAddressableReference("guest")))
    }

    @Test
    fun appointmentRules() {
        val v = AppointmentValidator()
        assertEquals(A.FIRST_DATE_AFTER_END_DATE, v.type(appt(person("p1"), end = day(1, 9))))
        assertEquals(A.APPOINTMENT_PARTICIPANTS_EMPTY, v.type(appt()))
        // Built with true, the validator accepts an empty participant list.
        assertEquals(null, AppointmentValidator(true).type(appt()))
        assertEquals(A.APPOINTMENT_PARTICIPANTS_WITH_DUPLICATES, v.type(appt(person("p1"), person("p1"))))
        assertEquals(A.USER_STATUS_INVALID, v.type(XCCAppointment.Builder(appt(person("p1"))).setUserStatus(UserStatus.NO_STATUS).build()))
        // A weekly recurrence with no week days fails its own validator, and that makes the whole
        // appointment invalid.
        assertEquals(A.RUCURRENCE_INVALID, v.type(XCCAppointment.Builder(appt(person("p1"))).setRecurrence(weekly(day(1)).build()).build()))
        // a complete person reference without oid fails deep down, and the chain keeps each level
        var e: Throwable? = v.error(appt(person(null)))
        // Each step reads e as a ValidationException, moves e to its cause and yields the type.
        // The sequence stops at the first cause that is not a ValidationException, so the list
        // runs from outermost to innermost.
        val chain = generateSequence { (e as? ValidationException)?.also { e = it.cause }?.validationErrorType }.toList()
        assertEquals(listOf(A.APPOINTMENT_PARTICIPANT_INVALID,
            AppointmentParticipantValidator.AppointmentValidationErrorType.ADDRESSABLE_REFERENCE_INVALID,
            AddressableReferenceValidator.AddressableReferenceValidationErrorType.INVALID_REFERABLE,
            BaseValidator.IxrivikObjectValidationErrorType.INVALID_OID), chain)
    }
}
