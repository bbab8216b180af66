package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName
import com.ixrivik.restclient.model.IxrivikObjectType

/**
 * Because objectType defaults to IxrivikObjectType.Employee, Kotlin code that builds this class
 * without naming a type gets Employee. Gson fills fields directly rather than through this
 * constructor, so a payload without objectType does not rely on that default.
 */
data class Employments(
        @SerializedName("commonName")       val commonName: String?,
        @SerializedName("orderNumber")      val orderNumber: Int,
        @SerializedName("jobTitle")         val jobTitle: String?,
        @SerializedName("startDate")        val startDate: String?,
        @SerializedName("endDate")          val endDate: String?,
        @SerializedName("departmentName")   val departmentName: String?,
        @SerializedName("oid")              val oid: String?,
        @SerializedName("organisation")     val organisation: Organization?,
        @SerializedName("telecomAddresses") val telecomAddresses: List<TelecomAddress>?,
        @SerializedName("objectType")       val objectType: IxrivikObjectType = IxrivikObjectType.Employee
)
