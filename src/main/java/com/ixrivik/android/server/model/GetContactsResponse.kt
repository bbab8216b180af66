/*
 * Gson response body whose "data" array decodes to ContactsModel items and is declared non-null.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class GetContactsResponse(
    @SerializedName("data") val data: List<ContactsModel>,
)
