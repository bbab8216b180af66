/*
 * Converts a server to-do item into an X1ListItem, wrapping its referenced item as a Referable.
 */
package com.ixrivik.android.server.util

import com.ixrivik.android.server.model.ToDoItem
import com.ixrivik.restclient.model.Referable
import com.ixrivik.restclient.model.X1ListItem

object ToDoApiUtils {

    fun convertToX1ListItem(toDoItem: ToDoItem?): X1ListItem {
        require(toDoItem != null)
        // A null item throws IllegalArgumentException. A missing inner item yields a Referable
        // with null oid, type and name, and the last argument is always null.
        return X1ListItem(
            toDoItem.oid, Referable(
                toDoItem.item?.oid,
                toDoItem.item?.objectType,
                toDoItem.item?.commonName
            ).apply {
                setIconId(toDoItem.item?.iconId)
            },
            toDoItem.comments, null
        )
    }
}
