/*
 * Defines the Gson-serialized bodies for chat notification requests: typing, delivered and read.
 * The private constructor lets only the nested classes extend it; each fixes notificationType,
 * sends messageType "notificationRequest" and toggle true, and takes only the oid from the caller.
 */
package com.ixrivik.android.model

import com.google.gson.annotations.SerializedName

abstract class NotificationRequest private constructor(
    @SerializedName("notificationType") val notificationType: String,
    @SerializedName("oid") val oid: String,
    @SerializedName("messageType") val messageType: String,
    @SerializedName("toggle") val toggle: Boolean
) {

    class TypingEvent(oid: String) : NotificationRequest(
        notificationType = "chatTypingEvent",
        oid = oid,
        messageType = "notificationRequest",
        toggle = true
    )

    class DeliveredEvent(oid: String) : NotificationRequest(
        notificationType = "chatHasBeenDeliveredEvent",
        oid = oid,
        messageType = "notificationRequest",
        toggle = true
    )

    class ReadEvent(oid: String) : NotificationRequest(
        notificationType = "chatHasBeenReadEvent",
        oid = oid,
        messageType = "notificationRequest",
        toggle = true
    )
}
