package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

/**
 * data class to reflect the server's error payload.
 */
data class ErrorPayload(
        @SerializedName("errorCode")    val errorCode: Int,
        @SerializedName("message")      val message: String? = null,
        @SerializedName("info")         val info: String? = null
)
