/*
 * Holds an attachment's name and oid as Gson reads them from JSON under the given serialized
 * names, with value equality over both fields so that two attachments match exactly when name and
 * oid match.
 */
package com.ixrivik.android.model.notification

import com.google.gson.annotations.SerializedName
import com.ixrivik.restclient.util.Objects

class ChatNotificationAttachment(@SerializedName("name") val name: String,
                                 @SerializedName("oid") val oid: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact runtime class must match, so a subclass instance never equals a plain
        // instance.
        if (other === null || javaClass != other.javaClass) return false
        val that = other as ChatNotificationAttachment
        return (Objects.equals(name, that.name)
                && Objects.equals(oid, that.oid)
                )
    }

    override fun hashCode(): Int {
        return Objects.hash(name, oid)
    }

    override fun toString(): String {
        return "ChatNotificationAttachment{" +
                "name=" + name +
                ", oid=" + oid +
                '}'
    }
}
