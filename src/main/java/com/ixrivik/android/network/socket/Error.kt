/*
 * Gson-mapped error body of a failed response: numeric id and message.
 */
package com.ixrivik.android.network.socket

import com.google.gson.annotations.SerializedName

data class Error(
  @SerializedName("id")
  val id: Int,
  @SerializedName("message")
  val message: String
)
