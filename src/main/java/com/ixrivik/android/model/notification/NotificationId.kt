/*
 * Wraps an integer notification id, taken from an oid when one is usable and otherwise from a
 * fixed default for each notification type. The phone-call addressable and addressable reference
 * overloads use the default for anonymous, oid-less or incomplete entries. Otherwise they pass the
 * oid to the string overload, which also falls back when the oid does not parse as an int.
 */
package com.ixrivik.android.model.notification

import com.ixrivik.android.model.PushedPhoneCallAddressable
import com.ixrivik.android.util.IxrivikNotifications
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.model.AddressableReference
import java.io.Serializable

class NotificationId(val id: Int) : Serializable {

    constructor(notificationType: IxrivikNotifications.NotificationType) :
            this(getDefaultId(notificationType))

    /**
     * Equality and hash both rest only on id, so ids built from different sources with the same
     * number compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other === null || javaClass != other.javaClass) return false
        val that = other as NotificationId
        return (id == that.id)
    }

    override fun hashCode(): Int {
        return id
    }

    override fun toString(): String {
        return "NotificationId[$id]"
    }

    companion object {

        private val TAG = Log.getTag(NotificationId::class.java, Log.Cat.NOTIFICATION)

        /**
         * Builds a new instance on each access; equality by id makes these instances
         * interchangeable.
         */
        val runningCallsId: NotificationId
            get() = NotificationId(IxrivikNotifications.NotificationType.RUNNING_CALLS)

        fun getNotificationId(oid: String,
                              notificationType: IxrivikNotifications.NotificationType): NotificationId {
            // For example, oid "123" yields id 123, while oid "abc" throws NumberFormatException.
            // That exception is logged and reported, and the type's default id is returned, so
            // callers still get an id.
            return try {
                NotificationId(Integer.parseInt(oid))
            } catch (e: NumberFormatException) {
                ExceptionHandler(TAG).logAndReport(e)
                getDefaultNotificationId(notificationType)
            }

        }

        fun getNotificationId(pushedPhoneCallAddressable: PushedPhoneCallAddressable,
                              notificationType: IxrivikNotifications.NotificationType): NotificationId {
            // The null check on getOid() comes before the call because the string overload takes a
            // non-null oid.
            return if (!pushedPhoneCallAddressable.isAnonymous && pushedPhoneCallAddressable.getOid() != null)
                getNotificationId(pushedPhoneCallAddressable.getOid(), notificationType)
            else
                getDefaultNotificationId(notificationType)
        }

        fun getNotificationId(addressableReference: AddressableReference,
                              notificationType: IxrivikNotifications.NotificationType): NotificationId {
            return if (addressableReference.isIncompleteAddressable)
                getDefaultNotificationId(notificationType)
            else
                getNotificationId(addressableReference.oid, notificationType)
        }

        fun getDefaultNotificationId(notificationType: IxrivikNotifications.NotificationType): NotificationId {
            val id = getDefaultId(notificationType)
            return NotificationId(id)
        }

        private fun getDefaultId(notificationType: IxrivikNotifications.NotificationType): Int {
            // Each listed type maps to its own fixed id. Any other type gets 0, so all unlisted
            // types share one id.
            return when (notificationType) {
                IxrivikNotifications.NotificationType.CHAT -> 9472400
                IxrivikNotifications.NotificationType.MISSED_CALL -> 9472401
                IxrivikNotifications.NotificationType.VOICEMAIL -> 9472402
                IxrivikNotifications.NotificationType.RUNNING_CALLS -> 9472403
                else -> 0
            }
        }
    }
}
