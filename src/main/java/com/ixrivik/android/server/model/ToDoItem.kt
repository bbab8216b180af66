/*
 * Describes one to-do list entry, with its comments and an optional attached person, mapped to
 * JSON by Gson.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName
import com.ixrivik.restclient.model.IxrivikObjectType

/**
 * If no objectType is passed, it is X1ListItem.
 */
data class ToDoItem(
        @SerializedName("oid")
        val oid: String?,
        @SerializedName("comments")
        val comments: String,
        @SerializedName("objectType")
        val objectType: IxrivikObjectType = IxrivikObjectType.X1ListItem,
        @SerializedName("item")
        val item: ToDoPerson?
)
