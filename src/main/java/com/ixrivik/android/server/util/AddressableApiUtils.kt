/*
 * Converts between the app's server-side models and the REST client models, in both directions.
 * Appointments go from AddressableCalendarAppointment to XCCAppointment and back, with date
 * strings parsed into Calendars by getCalendar or formatted by IxrivikApiDateConverter.
 * Addressables are sent by objectType to private builders, which share mapTelecomAddresses,
 * mapDeliveryAddresses and the same presence and permission setup. Contact and had-contact-with
 * records reuse a common pattern: a full AddressableReference when the nested addressable exists,
 * otherwise an incomplete one. The object keeps no state of its own; TAG is read only when a date
 * fails to parse.
 */
package com.ixrivik.android.server.util

import com.bosphere.filelogger.FL
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.android.model.CalendarAppointment
import com.ixrivik.android.server.model.AddressableCalendarAppointment
import com.ixrivik.android.server.model.AddressableObject
import com.ixrivik.android.server.model.AppointmentComment
import com.ixrivik.android.server.model.AppointmentParticipant
import com.ixrivik.android.server.model.AppointmentPerson
import com.ixrivik.android.server.model.ContactsModel
import com.ixrivik.android.server.model.ContactsObj
import com.ixrivik.android.server.model.TelecomAddress
import com.ixrivik.android.util.VersionUtil
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressablePresenceInfo
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.AddressableSearchReference
import com.ixrivik.restclient.model.AppointmentParticipant as XCCAppointmentParticipant
import com.ixrivik.restclient.model.Contact
import com.ixrivik.restclient.model.Country
import com.ixrivik.restclient.model.DeliveryAddress
import com.ixrivik.restclient.model.Employee
import com.ixrivik.restclient.model.Entity
import com.ixrivik.restclient.model.HadContactWith
import com.ixrivik.restclient.model.Language
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.PresenceStatus
import com.ixrivik.restclient.model.Recurrence
import com.ixrivik.restclient.model.Recurrence.WeekRecurrences.WeekDay.FRIDAY
import com.ixrivik.restclient.model.Recurrence.WeekRecurrences.WeekDay.MONDAY
import com.ixrivik.restclient.model.Recurrence.WeekRecurrences.WeekDay.SATURDAY
import com.ixrivik.restclient.model.Recurrence.WeekRecurrences.WeekDay.SUNDAY
import com.ixrivik.restclient.model.Recurrence.WeekRecurrences.WeekDay.THURSDAY
import com.ixrivik.restclient.model.Recurrence.WeekRecurrences.WeekDay.TUESDAY
import com.ixrivik.restclient.model.Recurrence.WeekRecurrences.WeekDay.WEDNESDAY
import com.ixrivik.restclient.model.UnknownAddressable
import com.ixrivik.restclient.model.X1Object
import com.ixrivik.restclient.model.XCCAppointment
import com.ixrivik.restclient.model.IxrivikObjectType
import com.ixrivik.restclient.util.IxrivikApiDateConverter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object AddressableApiUtils {

    /**
     * Log tag used by getCalendar's parse-error message; it is a var, so other code can reassign
     * it.
     */
    var TAG = AddressableApiUtils::class.java.simpleName

    /**
     * The parameter is nullable, but requireNotNull throws IllegalArgumentException on null, so
     * callers must pass a value. The recurrence is built first because the appointment builder
     * takes it as a finished object.
     */
    fun convertToXccAppointment(appointment: AddressableCalendarAppointment?): XCCAppointment {
        requireNotNull(appointment)
        // Comparing with true makes a null isRecurrence count as false, which produces
        // Recurrence.getNoRecurrence() instead of a builder.
        val recurrence = if (appointment.isRecurrence == true) {
            val weekRecurrence = Recurrence.WeekRecurrences()
            // Each null weekday flag becomes false, so a day is set as recurring only when its
            // flag is explicitly true.
            weekRecurrence.setRecurrentOnDay(Recurrence.WeekRecurrences.WeekDay.MONDAY, appointment.weekRecurrenceMonday ?: false)
            weekRecurrence.setRecurrentOnDay(Recurrence.WeekRecurrences.WeekDay.TUESDAY, appointment.weekRecurrenceTuesday ?: false)
            weekRecurrence.setRecurrentOnDay(Recurrence.WeekRecurrences.WeekDay.WEDNESDAY, appointment.weekRecurrenceWednesday ?: false)
            weekRecurrence.setRecurrentOnDay(Recurrence.WeekRecurrences.WeekDay.THURSDAY, appointment.weekRecurrenceThursday ?: false)
            weekRecurrence.setRecurrentOnDay(Recurrence.WeekRecurrences.WeekDay.FRIDAY, appointment.weekRecurrenceFriday ?: false)
            weekRecurrence.setRecurrentOnDay(Recurrence.WeekRecurrences.WeekDay.SATURDAY, appointment.weekRecurrenceSaturday ?: false)
            weekRecurrence.setRecurrentOnDay(Recurrence.WeekRecurrences.WeekDay.SUNDAY, appointment.weekRecurrenceSunday ?: false)

            // The recurrence starts at firstRecurrenceDate when present, otherwise at startTime.
            // With allStartDay true the string is read as a plain day (yyyy-MM-dd) rather than a
            // full date-time.
            val startTime = getCalendar(appointment.firstRecurrenceDate ?: appointment.startTime, appointment.allStartDay)

            // A null recurrenceType falls back to NO_RECURRENCE. Last and termination dates are
            // parsed with allEndDay, and getCalendar turns null or empty strings into null, so
            // unset dates reach the builder as null.
            Recurrence.Builder(startTime)
                .setRecurrenceType(appointment.recurrenceType ?: Recurrence.RecurrenceType.NO_RECURRENCE)
                .setLastDate(getCalendar(appointment.lastRecurrenceDate, appointment.allEndDay))
                .setTerminationType(appointment.recurrenceTerminationType)
                .setTerminationDate(getCalendar(appointment.recurrenceTerminationDate, appointment.allEndDay))
                .setCount(appointment.recurrenceCount)
                .setInterval(appointment.interval)
                .setWeekRecurrences(weekRecurrence)
                .setMonthRecurrenceType(appointment.monthRecurrenceType)
                .build()
        } else {
            Recurrence.getNoRecurrence()
        }

        // Start and end use the same day-versus-datetime rule as the recurrence dates. A null
        // location is sent as an empty string, and a null participant list as an empty list.
        val xccAppointment = XCCAppointment.Builder(
            getCalendar(appointment.startTime, appointment.allStartDay),
            getCalendar(appointment.endTime, appointment.allEndDay)
        )
            .setOid(appointment.oid)
            .setCommonName(appointment.commonName)
            .setSubject(appointment.subject)
            .setAllStartDay(appointment.allStartDay)
            .setAllEndDay(appointment.allEndDay)
            .setLocation(appointment.location ?: "")
            .setInternal(appointment.isInternal)
            .setUserStatus(appointment.userStatus)
            .setParticipants(appointment.participants?.map {
                // Every participant becomes a reference typed PERSON, whatever it actually is. A
                // missing person yields a reference with null oid and null common name, while the
                // participant's own oid is still copied.
                XCCAppointmentParticipant(
                    it.oid,
                    AddressableReference(
                        it.person?.oid,
                        AddressableType.PERSON,
                        it.person?.commonName
                    )
                )
            } ?: listOf())
            .setCalendars(appointment.calendars)
            .setRecurrence(recurrence)
            .setHasReccurence(appointment.isRecurrence)
            .build()
        // The builder has no setter for the permissions the server grants on this appointment.
        xccAppointment.permissions = appointment.permissions
        return xccAppointment
    }

    /**
     * True only when VersionUtil reports the new all-day handling and the appointment is all-day.
     * A new VersionUtil is created on each call.
     */
    private fun sendDateWithoutTimeAndNoTimeZoneCorrections(calendarAppointment: CalendarAppointment): Boolean {
        return VersionUtil().supportsNewAllDayImplementation() && calendarAppointment.isAllDay
    }

    /**
     * The reverse of convertToXccAppointment: Calendars become API date-time strings, and the
     * all-day, internal, calendar, reminder and comment values are read from the wrapped
     * xccAppointment.
     */
    fun convertToAddressableCalendarAppointment(calendarAppointment: CalendarAppointment): AddressableCalendarAppointment {
        // Only the referenced person's oid and common name are carried over, and the participant's
        // own oid is not copied.
        val participants = calendarAppointment.participants.map {
            AppointmentParticipant(
                person = AppointmentPerson(
                    oid = it.addressableReference.oid,
                    commonName = it.addressableReference.commonName
                )
            )
        }
        // The same flag is used for every date string produced in this call, so start, end and
        // recurrence dates are formatted consistently.
        val setAsXccLocalDate = sendDateWithoutTimeAndNoTimeZoneCorrections(calendarAppointment)
        val startTime = IxrivikApiDateConverter.getIxrivikApiDateTimeString(calendarAppointment.startTime, setAsXccLocalDate)
        val endTime = IxrivikApiDateConverter.getIxrivikApiDateTimeString(calendarAppointment.endTime, setAsXccLocalDate)


        // The first date is sent only for END_DATE termination or WEEKLY recurrence. For example,
        // a monthly recurrence ending after a count gets null here even if firstDate is set.
        val firstRecurrenceDate = calendarAppointment.recurrence.firstDate?.let {
            if ((calendarAppointment.recurrence.terminationType == Recurrence.TerminationType.END_DATE)
                || (calendarAppointment.recurrence.recurrenceType == Recurrence.RecurrenceType.WEEKLY)
            ) {
                IxrivikApiDateConverter.getIxrivikApiDateTimeString(it, setAsXccLocalDate)
            } else {
                null
            }
        }
        // Same condition as firstRecurrenceDate: the last date is dropped unless termination is
        // END_DATE or the recurrence is WEEKLY.
        val lastRecurrenceDate = calendarAppointment.recurrence.lastDate?.let {
            if ((calendarAppointment.recurrence.terminationType == Recurrence.TerminationType.END_DATE)
                || (calendarAppointment.recurrence.recurrenceType == Recurrence.RecurrenceType.WEEKLY)
            ) {
                IxrivikApiDateConverter.getIxrivikApiDateTimeString(it, setAsXccLocalDate)
            } else {
                null
            }
        }
        // Unlike the first and last dates, the termination date is sent whenever it is present,
        // whatever the termination or recurrence type.
        val recurrenceTerminationDate = calendarAppointment.recurrence.terminationDate?.let {
            IxrivikApiDateConverter.getIxrivikApiDateTimeString(it, setAsXccLocalDate)
        }

        // The week flags are looked up per day in the recurrence's weekRecurrences map. The
        // comment is rebuilt from the wrapped appointment's comment oid and content.
        return AddressableCalendarAppointment(
            oid = calendarAppointment.oid,
            commonName = calendarAppointment.commonName,
            subject = calendarAppointment.subject,
            startTime = startTime,
            endTime = endTime,
            allStartDay = calendarAppointment.xccAppointment.isAllStartDay,
            allEndDay = calendarAppointment.xccAppointment.isAllEndDay,
            location = calendarAppointment.location,
            isInternal = calendarAppointment.xccAppointment.isInternal,
            userStatus = calendarAppointment.status,
            participants = participants,
            calendars = calendarAppointment.xccAppointment.calendars,
            reminders = calendarAppointment.xccAppointment.reminders,
            permissions = calendarAppointment.permissions,
            isRecurrence = calendarAppointment.recurrence.isRecurrence,
            recurrenceType = calendarAppointment.recurrence.recurrenceType,
            recurrenceTerminationType = calendarAppointment.recurrence.terminationType,
            recurrenceCount = calendarAppointment.recurrence.count,
            interval = calendarAppointment.recurrence.interval,
            monthRecurrenceType = calendarAppointment.recurrence.monthRecurrenceType,
            weekRecurrenceMonday = calendarAppointment.recurrence.weekRecurrences[MONDAY],
            weekRecurrenceTuesday = calendarAppointment.recurrence.weekRecurrences[TUESDAY],
            weekRecurrenceWednesday = calendarAppointment.recurrence.weekRecurrences[WEDNESDAY],
            weekRecurrenceThursday = calendarAppointment.recurrence.weekRecurrences[THURSDAY],
            weekRecurrenceFriday = calendarAppointment.recurrence.weekRecurrences[FRIDAY],
            weekRecurrenceSaturday = calendarAppointment.recurrence.weekRecurrences[SATURDAY],
            weekRecurrenceSunday = calendarAppointment.recurrence.weekRecurrences[SUNDAY],
            firstRecurrenceDate = firstRecurrenceDate,
            lastRecurrenceDate = lastRecurrenceDate,
            recurrenceTerminationDate = recurrenceTerminationDate,
            comment = AppointmentComment(
                calendarAppointment.xccAppointment.comment.oid,
                calendarAppointment.xccAppointment.comment.content)
        )
    }

    /**
     * Throws IllegalArgumentException on null input. The object type picks the concrete class, and
     * any type other than the four listed returns null.
     */
    fun convertToAddressable(addressableObj: AddressableObject?): Addressable? {
        requireNotNull(addressableObj)
        return when (addressableObj.objectType) {
            IxrivikObjectType.Person -> getPersonAddressable(addressableObj)
            IxrivikObjectType.Organisation -> getOrganization(addressableObj)
            IxrivikObjectType.X1Object -> getX1Object(addressableObj)
            IxrivikObjectType.UnknownAddressable -> getUnknownAddressable(addressableObj)
            else -> null
        }
    }

    /**
     * Builds a Person without checking objectType, so the caller must already know the object is a
     * person.
     */
    fun convertToPerson(addressableObj: AddressableObject): Person {
        return getPersonAddressable(addressableObj)
    }

    /**
     * The reference type comes from AddressableReference.getAddressableType(objectType). Presence
     * is built from the status string plus message and busy, as in every builder here.
     */
    fun convertToAddressableReference(addressableObj: AddressableObject): AddressableReference {
        val addressableReference = AddressableReference(addressableObj.oid, AddressableReference.getAddressableType(addressableObj.objectType), addressableObj.commonName)
        addressableReference.iconId = addressableObj.iconId
        addressableReference.presenceInfo = AddressablePresenceInfo(PresenceStatus.fromString(addressableObj.status), addressableObj.message, addressableObj.busy)
        return addressableReference
    }

    /**
     * Keywords are copied into a new list, and a null or empty source gives an empty list, so
     * keywords is never left null. The primary organisation name is the common name of the first
     * employment, not of its organisation.
     */
    fun convertToAddressableSearchReference(addressableObj: AddressableObject): AddressableSearchReference {
        val addressableSearchReference = AddressableSearchReference(addressableObj.oid, AddressableReference.getAddressableType(addressableObj.objectType), addressableObj.commonName)
        addressableSearchReference.iconId = addressableObj.iconId
        addressableSearchReference.presenceInfo = AddressablePresenceInfo(PresenceStatus.fromString(addressableObj.status), addressableObj.message, addressableObj.busy)
        if (addressableObj.keywords != null && addressableObj.keywords.size > 0) {
            addressableSearchReference.keywords = ArrayList(addressableObj.keywords)
        } else {
            addressableSearchReference.keywords = ArrayList()
        }

        if (addressableObj.employments != null && addressableObj.employments.size > 0) {
            addressableSearchReference.primaryOrganisationName = addressableObj.employments[0].commonName
        }

        return addressableSearchReference
    }

    /**
     * Null telecom or delivery address lists become empty lists through the shared mappers.
     * Permissions are parsed from the permissions string.
     */
    private fun getOrganization(addressableObj: AddressableObject): Organisation {
        val org = Organisation(addressableObj.oid, addressableObj.commonName)
        org.iconId = addressableObj.iconId
        org.presenceInfo = AddressablePresenceInfo(PresenceStatus.fromString(addressableObj.status), addressableObj.message, addressableObj.busy)
        org.telecomAddresses = mapTelecomAddresses(addressableObj.telecomAddresses)
        org.addresses = mapDeliveryAddresses(addressableObj.addresses)
        org.fieldOfBusiness = addressableObj.fieldOfBusiness
        org.btwNumber = addressableObj.btwNumber
        org.kvkNumber = addressableObj.kvkNumber
        org.permissions = Entity.AccessPermissions.fromString(addressableObj.permissions)
        return org
    }

    /**
     * Unlike an organisation, an X1Object gets only telecom addresses: no delivery addresses or
     * business numbers are copied.
     */
    private fun getX1Object(addressableObj: AddressableObject): X1Object {
        val x1Object = X1Object(addressableObj.oid, addressableObj.commonName)
        x1Object.iconId = addressableObj.iconId
        x1Object.presenceInfo = AddressablePresenceInfo(PresenceStatus.fromString(addressableObj.status), addressableObj.message, addressableObj.busy)
        x1Object.telecomAddresses = mapTelecomAddresses(addressableObj.telecomAddresses)
        x1Object.permissions = Entity.AccessPermissions.fromString(addressableObj.permissions)
        return x1Object
    }

    private fun getUnknownAddressable(addressableObj: AddressableObject): UnknownAddressable {

        val unknownAddressable = UnknownAddressable(addressableObj.oid, addressableObj.commonName)
        unknownAddressable.iconId = addressableObj.iconId
        unknownAddressable.presenceInfo = AddressablePresenceInfo(PresenceStatus.fromString(addressableObj.status), addressableObj.message, addressableObj.busy)

        // The telecomAddresses list wins when present, even if it is empty. Otherwise a single
        // telecomAddress is wrapped in a one-element list. If both are null, telecomAddresses
        // keeps whatever the constructor set.
        if (addressableObj.telecomAddresses != null) {
            unknownAddressable.telecomAddresses = mapTelecomAddresses(addressableObj.telecomAddresses)
        } else if (addressableObj.telecomAddress != null) {
            val addresses = ArrayList<TelecomAddress>()
            addresses.add(addressableObj.telecomAddress)
            unknownAddressable.telecomAddresses = mapTelecomAddresses(addresses)
        }

        unknownAddressable.permissions = Entity.AccessPermissions.fromString(addressableObj.permissions)
        return unknownAddressable
    }

    /**
     * A ParseException from the last-communication date is not caught here, so it reaches the
     * caller.
     */
    @Throws(ParseException::class)
    fun convertHadContactWith(addressableObj: ContactsObj): HadContactWith {
        // Starts as an incomplete reference, which is kept when the record has no nested
        // addressable.
        var reference = AddressableReference.createIncompleteAddressableReference()

        val addressable = addressableObj.addressable
        if (addressable != null) {
            reference = AddressableReference(addressable.oid, AddressableReference.getAddressableType(addressable.objectType), addressable.commonName)
            reference.iconId = addressable.iconId
        }
        return HadContactWith(reference, addressableObj.notificationsCount, IxrivikApiDateConverter.getCalendarFromIxrivikApiDateTimeString(addressableObj.lastCommunicationDate))
    }

    /**
     * Builds the reference the same way as convertHadContactWith. The last communication is
     * converted by CommunicationApiUtil before the Contact is created, and address and
     * notification count are set afterwards.
     */
    fun convertContactWith(addressableModel: ContactsModel): Contact {
        val contactObj = addressableModel.contact
        var reference = AddressableReference.createIncompleteAddressableReference()
        val addressable = contactObj.addressable
        if (addressable != null) {
            reference = AddressableReference(addressable.oid, AddressableReference.getAddressableType(addressable.objectType), addressable.commonName)
            reference.iconId = addressable.iconId
        }
        val lastCommunicationObj = contactObj.lastCommunication
        val lastCommunication = CommunicationApiUtil.convertToCommunication(lastCommunicationObj)
        val contact = Contact(reference, lastCommunication)
        contact.address = contactObj.address
        contact.notificationsCount = contactObj.notificationsCount
        return contact
    }

    /**
     * Address and employment lists are wrapped in new ArrayLists, so the Person gets mutable lists
     * even when the mappers return emptyList().
     */
    private fun getPersonAddressable(addressableObj: AddressableObject): Person {
        val person = Person(addressableObj.oid, addressableObj.commonName)
        person.additionalName = addressableObj.additionalNames
        person.addresses = ArrayList(mapDeliveryAddresses(addressableObj.addresses))
        person.telecomAddresses = ArrayList(mapTelecomAddresses(addressableObj.telecomAddresses))

        // Each employment becomes an Employee, and a null employment list gives an empty list. The
        // nested organisation is null when the employment has none.
        person.employments = ArrayList(addressableObj
            .employments
            ?.map { employments ->
                val organisation = employments.organisation?.let {
                    // This nested organisation gets addresses and business data only; no iconId,
                    // presence or permissions are set on it.
                    Organisation(it.oid, it.commonName).apply {
                        telecomAddresses = ArrayList(mapTelecomAddresses(it.telecomAddresses))
                        addresses = ArrayList(mapDeliveryAddresses(it.addresses))
                        btwNumber = it.btwNumber
                        kvkNumber = it.kvkNumber
                        fieldOfBusiness = it.fieldOfBusiness
                    }
                }

                Employee(
                    employments.oid,
                    organisation,
                    employments.commonName,
                    employments.jobTitle,
                    employments.startDate,
                    employments.endDate).apply {
                    // The employment's own telecom addresses are mapped separately from its
                    // organisation's.
                    telecomAddresses = mapTelecomAddresses(employments.telecomAddresses)
                    departmentName = employments.departmentName
                    orderNumber = employments.orderNumber
                }
            } ?: listOf())

        person.iconId = addressableObj.iconId
        person.communicationLanguage = Language.fromString(addressableObj.communicationLanguage)
        person.dateOfBirth = addressableObj.dateOfBirth

        // Title, gender and language are parsed from strings through each type's fromString.
        person.title = Person.PersonTitle.fromString(addressableObj.title)
        person.initials = addressableObj.initials
        person.givenName = addressableObj.givenName
        person.namePrefix = addressableObj.namePrefix
        person.familyName = addressableObj.familyName
        person.nameSuffix = addressableObj.nameSuffix
        person.gender = Person.Gender.fromString(addressableObj.gender)
        person.communicationLanguage = Language.fromString(addressableObj.communicationLanguage)
        person.nrOfCommunicationsWithMe = addressableObj.nrCommunications
        // Presence is built from status, message and busy, the same way as for the other
        // addressable types.
        person.presenceInfo = AddressablePresenceInfo(PresenceStatus.fromString(addressableObj.status), addressableObj.message, addressableObj.busy)
        person.permissions = Entity.AccessPermissions.fromString(addressableObj.permissions)

        return person
    }

    /**
     * Maps server delivery addresses to client ones. Country and address type are parsed from
     * strings, and a null list gives an empty list.
     */
    private fun mapDeliveryAddresses(list: List<com.ixrivik.android.server.model.DeliveryAddress>?): List<DeliveryAddress> {
        return list
            ?.map {
                DeliveryAddress(it.oid,
                    it.commonName,
                    it.street,
                    it.streetNumber,
                    it.additionalInformation,
                    it.zipCode,
                    it.city,
                    it.state,
                    Country.fromString(it.country),
                    it.comments,
                    DeliveryAddress.AddressType.fromString(it.addressType))
            } ?: emptyList()
    }

    /**
     * Maps server telecom addresses to client ones, with the telecom type parsed from addressType.
     * A null list gives an empty list.
     */
    private fun mapTelecomAddresses(list: List<TelecomAddress>?): List<com.ixrivik.restclient.model.TelecomAddress> {
        return list
            ?.map { address ->
                com.ixrivik.restclient.model.TelecomAddress(
                    address.oid,
                    com.ixrivik.restclient.model.TelecomAddress.TelecomType.fromString(address.addressType),
                    address.address,
                    address.label,
                    address.lastUsedOn?.let {
                        // An unparseable lastUsedOn becomes null, so one bad date does not fail
                        // the whole list.
                        try {
                            IxrivikApiDateConverter.getCalendarFromIxrivikApiDateTimeString(it)
                        } catch (e: ParseException) {
                            null
                        }
                    },
                    address.orderNumber)
            } ?: emptyList()
    }

    /**
     * Returns null for a null or empty string. With startDay false it parses a full API date-time,
     * and a ParseException is logged and turns into null. With startDay true the string is read as
     * a day in the device's default time zone.
     */
    private fun getCalendar(date: String?, startDay: Boolean = false): Calendar? {
        try {
            if (date == null || date.isEmpty()) {
                return null
            }

            if (!startDay) {
                return IxrivikApiDateConverter.getCalendarFromIxrivikApiDateTimeString(date)
            }
            else {
                // Starts from the current moment, so if the day string cannot be parsed the result
                // is the current date and time, not null.
                val calendar = Calendar.getInstance()
                try {
                    // Locale.US keeps digit parsing independent of the device language.
                    // DateFormat.parse(String) reads from the start and ignores trailing text, so
                    // a full date-time string still yields midnight of its day.
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    calendar.time = dateFormat.parse(date)
                }
                catch (ex: Exception) {
                    // an unparseable day keeps the current date
                }
                return calendar
            }
        } catch (e: ParseException) {
            // Only ParseException from the date-time path reaches here; the day path catches its
            // own exceptions.
            FL.e(TAG, "Error fetching the calendar: " + e.message)
            return null
        }
    }
}
