/*
 * Gson wrapper that exposes an appointment held under the JSON key object.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class CalendarAppointmentObject(
        @SerializedName("object") val xccAppointment: AddressableCalendarAppointment?
)
