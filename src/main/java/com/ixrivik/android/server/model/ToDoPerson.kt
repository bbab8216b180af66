/*
 * Refers to the person attached to a to-do item, mapped by Gson.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName
import com.ixrivik.restclient.model.IxrivikObjectType

/**
 * Only oid and objectType have defaults (null and Person), so callers must always pass iconId and
 * commonName.
 */
data class ToDoPerson(
    @SerializedName("iconId")
    val iconId: String?,
    @SerializedName("oid")
    val oid: String? = null,
    @SerializedName("commonName")
    val commonName: String?,
    @SerializedName("objectType")
    val objectType: IxrivikObjectType = IxrivikObjectType.Person
)
