/*
 * Compares two recurrences field by field and appends a replace for each change, ending with one
 * entry for each weekday. XCCAppointmentPatcher runs it for an appointment's recurrence. Type
 * values are compared in their serialised form.
 */
package com.ixrivik.restclient.json.patchers

import com.ixrivik.restclient.model.Recurrence

class RecurrencePatcher : BasePatcher<Recurrence>() {

    override fun addPatchOperationsForSingleObject(objectToPatch: Recurrence, originalObject: Recurrence) {
        replaceIfDifferent(
            "/firstRecurrenceDate",
            objectToPatch.firstDate,
            originalObject.firstDate
        )
        replaceIfDifferent("/lastRecurrenceDate",
            objectToPatch.lastDate,
            originalObject.lastDate
        )

        // Only the recurrence type is lowercased. The termination and month types are sent as
        // serialised.
        replaceIfDifferent("/recurrenceType",
            objectToPatch.recurrenceType.toSerialised().lowercase(),
            originalObject.recurrenceType.toSerialised().lowercase()
        )

        replaceIfDifferent("/recurrenceInterval",
            objectToPatch.interval,
            originalObject.interval
        )

        replaceIfDifferent("/recurrenceTerminationType",
            objectToPatch.terminationType.toSerialised(),
            originalObject.terminationType.toSerialised()
        )

        replaceIfDifferent("/recurrenceTerminationDate",
            objectToPatch.terminationDate,
            originalObject.terminationDate
        )

        replaceIfDifferent("/recurrenceCount",
            objectToPatch.count,
            originalObject.count
        )

        replaceIfDifferent("/monthRecurrenceType",
            objectToPatch.monthRecurrenceType.toSerialised(),
            originalObject.monthRecurrenceType.toSerialised()
        )

        appendOperationsForWeekRecurrences(objectToPatch.weekRecurrences, originalObject.weekRecurrences)
    }

    private fun appendOperationsForWeekRecurrences(objectToPatch: Recurrence.WeekRecurrences, originalObject: Recurrence.WeekRecurrences) {
        // Runs over every WeekDay in declaration order, using "/" plus the day's serialised name
        // as the path. The !! makes a missing day in either object throw NullPointerException.
        for (day in Recurrence.WeekRecurrences.WeekDay.values()) {
            replaceIfDifferent(
                "/" + day.toSerialised(),
                objectToPatch[day]!!,
                originalObject[day]!!)
        }
    }
}
