/*
 * Gson response body listing CalendarAppointmentObject entries under "data"; the list may be null.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class GetCalendarAppointmentsResponse(
    @SerializedName("data") val data: List<CalendarAppointmentObject>?,
)
