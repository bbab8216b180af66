package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

/**
 * The to-do entries read from "data"; the list is declared nullable.
 */
data class GetToDoResponse(
    @SerializedName("data") val data: List<ToDoObject>?,
)
