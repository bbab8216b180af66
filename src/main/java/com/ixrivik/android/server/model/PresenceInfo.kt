/*
 * Holds a user's presence as read or written by Gson, each property bound to the JSON key of its
 * annotation; only busy is non-nullable.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName
import com.ixrivik.restclient.model.PresenceStatus

data class PresenceInfo(

        @SerializedName("status")
        val status: PresenceStatus?,

        @SerializedName("statusIcon")
        val statusIcon: String?,

        @SerializedName("message")
        val message: String?,

        @SerializedName("busy")
        val busy: Boolean,

        @SerializedName("location")
        val location: String?
)
