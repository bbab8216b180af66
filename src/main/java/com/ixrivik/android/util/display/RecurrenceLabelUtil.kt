/*
 * Builds the label from up to three kinds of parts: the type with its interval, then the weekly
 * days or the monthly kind, then the termination. Each part's text comes from the toString of its
 * value, so the wording follows those types.
 */
package com.ixrivik.android.util.display

import android.content.Context
import android.text.format.DateFormat
import com.ixrivik.restclient.model.Recurrence

/**
 * Sums up a recurrence in one line from the texts of its parts, e.g. "weekly (2), Monday, Friday,
 * endDate 31-12-2024".
 */
class RecurrenceLabelUtil {

    fun getLabel(context: Context, recurrence: Recurrence): String {
        val recurrenceType = recurrence.recurrenceType
        // A non-recurring value gives only its type's text, with no termination part.
        if (!recurrence.isRecurrence) {
            return recurrenceType.toString()
        }
        val parts = ArrayList<String>()
        // The interval is shown only above 1: an interval of 2 appends " (2)" to the type text,
        // while 1 adds nothing.
        parts.add(if (recurrence.interval > 1) "$recurrenceType (${recurrence.interval})" else recurrenceType.toString())
        when (recurrenceType) {
            // Empty pieces from the pipe split are dropped, so a leading, trailing or doubled pipe
            // adds no empty part.
            Recurrence.RecurrenceType.WEEKLY -> parts.addAll(recurrence.weekRecurrences.getStringSeperatedByPipes().split("|").filter { it.isNotEmpty() })
            Recurrence.RecurrenceType.MONTHLY -> parts.add(recurrence.monthRecurrenceType.toString())
            else -> {}
        }
        val terminationType = recurrence.terminationType
        parts.add(when (terminationType) {
            Recurrence.TerminationType.END_DATE ->
                "$terminationType " + (recurrence.terminationDate?.let { DateFormat.getDateFormat(context).format(it.time) } ?: "")
            Recurrence.TerminationType.COUNT -> "$terminationType ${recurrence.count}"
            else -> terminationType.toString()
        })
        return parts.joinToString(", ")
    }
}
