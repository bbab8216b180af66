/*
 * Gson-mapped person reference for appointments, with objectType defaulting to Person when built
 * in Kotlin.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class AppointmentPerson(
        @SerializedName("oid") val oid: String? = null,
        @SerializedName("commonName") val commonName: String?,
        @SerializedName("objectType") val objectType: String = "Person"
)
