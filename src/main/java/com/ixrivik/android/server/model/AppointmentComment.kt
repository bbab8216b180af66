/*
 * Carries one appointment comment's text; oid defaults to null and objectType to the string
 * Comment.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class AppointmentComment(
    @field:SerializedName("oid")
    val oid: String? = null,
    @field:SerializedName("content")
    val content: String?,
    @field:SerializedName("objectType")
    val objectType: String = "Comment"
)
