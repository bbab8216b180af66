/*
 * Gson wrapper that maps the JSON key object to a contact.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class ContactsModel(
        @SerializedName("object") val contact: ContactsObj
)
