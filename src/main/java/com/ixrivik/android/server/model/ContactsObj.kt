/*
 * Holds one contact entry as Gson reads it from JSON: an addressable, an address, a notification
 * count and the last communication.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

/**
 * The last communication date stays a raw string, and a payload without notificationsCount yields
 * 0.
 */
data class ContactsObj(
    @SerializedName("addressable")          val addressable: AddressableObject?,
    @SerializedName("address")              val address: String?,
    @SerializedName("notificationsCount")   val notificationsCount: Int,
    @SerializedName("lastCommunicationDate")val lastCommunicationDate: String?,
    @SerializedName("lastCommunication")    val lastCommunication: CommunicationModel.CommunicationItem?
) {
}
