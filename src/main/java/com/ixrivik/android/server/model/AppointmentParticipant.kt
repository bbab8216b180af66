/*
 * Links an appointment to one person, with an optional oid that defaults to null.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class AppointmentParticipant(
    @field:SerializedName("oid")
    val oid: String? = null,
    @field:SerializedName("person")
    val person: AppointmentPerson?
)
