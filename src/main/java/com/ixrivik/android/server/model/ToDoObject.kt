package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class ToDoObject(
        @SerializedName("object")
        val toDoItem: ToDoItem?
)
