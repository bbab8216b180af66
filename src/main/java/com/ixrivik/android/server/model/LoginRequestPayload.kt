package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

/**
 * To be sent to the server for POST request of Login
 *
 * Payload for the login request to put in the request body.
 *
 * The field annotations are used for GSON automatic de/serialization of the objects from/to Json.
 */
data class LoginRequestPayload(
        @SerializedName("userName")  val username: String,
        @SerializedName("password")  val password: String,
        @SerializedName("userSpace") val userSpace: String,

        // Optional parameters:
        @SerializedName("clientId") val clientId: String? = null,
        @SerializedName("database") val database: String? = null,
        @SerializedName("hostName") val hostname: String? = null,
        @SerializedName("appKey")   val appKey: String? = null)
