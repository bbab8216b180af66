/*
 * Lists the changes to an appointment's simple fields, dates, participants, calendars and
 * recurrence, in that order, as one flat list of patch operations. The recurrence's operations
 * come from a fresh RecurrencePatcher and follow all the others.
 */
package com.ixrivik.restclient.json.patchers

import com.ixrivik.restclient.model.XCCAppointment

class XCCAppointmentPatcher : BasePatcher<XCCAppointment>() {

    override fun addPatchOperationsForSingleObject(objectToPatch: XCCAppointment, originalObject: XCCAppointment) {
        replaceIfDifferent("/subject", objectToPatch.subject, originalObject.subject)
        replaceIfDifferent("/locationString", objectToPatch.location, originalObject.location)

        replaceIfDifferent("/allStartDay", objectToPatch.isAllStartDay, originalObject.isAllStartDay)
        replaceIfDifferent("/allEndDay", objectToPatch.isAllEndDay, originalObject.isAllEndDay)

        // The date flag is taken from the edited appointment and applies to both the new and the
        // original value, so both are formatted the same way.
        replaceIfDifferent(
            "/starttime",
            objectToPatch.startTime,
            originalObject.startTime,
            patchDateWithoutTimeAndNoTimeZoneCorrections(objectToPatch)
        )

        replaceIfDifferent(
            "/endtime",
            objectToPatch.endTime,
            originalObject.endTime,
            patchDateWithoutTimeAndNoTimeZoneCorrections(objectToPatch)
        )

        replaceIfDifferent("/internal", objectToPatch.isInternal, originalObject.isInternal)
        replaceIfDifferent("/userStatus", objectToPatch.userStatus.name.lowercase(), originalObject.userStatus.name.lowercase())
        replaceIfDifferent("/comment", objectToPatch.comment.content, originalObject.comment.content)
        // Participants and calendars are matched by oid. Removals of originals that are no longer
        // present come before additions of new entries.
        removeAndAddObjectsWithOid("/participants", objectToPatch.participants, originalObject.participants)
        removeAndAddObjectsWithOid("/calendars", objectToPatch.calendars, originalObject.calendars)
        addPatchOperationsForObject(objectToPatch.recurrence, originalObject.recurrence, RecurrencePatcher())
    }

    /**
     * True only when apiSupportsNewAllDayImplementation is set and the appointment is all-day.
     */
    private fun patchDateWithoutTimeAndNoTimeZoneCorrections(appointment : XCCAppointment) : Boolean {
        return apiSupportsNewAllDayImplementation && appointment.isAllDay
    }

    private var apiSupportsNewAllDayImplementation : Boolean = false

}
