/*
 * Keeps a counter per notification id in SharedPreferences, using one string set per notification
 * type whose entries have the form "<id>|<count>". incrementCount finds the stored count for an
 * id, adds one and hands the result to saveCount, which rewrites the set on a copy so that each id
 * has at most one entry. clearCount stores a count of 0, while clearAllCount empties the whole set
 * for a type.
 */
package com.ixrivik.android.preferences

import android.content.Context
import com.bosphere.filelogger.FL
import com.ixrivik.android.model.notification.NotificationId
import com.ixrivik.android.util.IxrivikNotifications
import java.util.regex.Pattern

class NotificationPrefs(context: Context) : BasePrefs(context) {

    private val TAG = "NotificationPrefs"

    // Each entry of the string set is stored as "<notificationId>|<count>"
    private val SPLIT_CHARACTER = "|"
    private val SPLIT_REGEX = Pattern.quote(SPLIT_CHARACTER)

    fun incrementCount(
        notificationId: NotificationId,
        notificationType: IxrivikNotifications.NotificationType
    ): Int {
        var currentCount = 0

        // When the type has no stored set, the empty default leaves currentCount at 0, so the
        // first increment returns 1.
        val set = prefs.getStringSet(getKey(notificationType), HashSet()) as MutableSet<String>

        try {
            val iterator = set.iterator()
            while (iterator.hasNext()) {
                val value = iterator.next()
                // The separator is quoted, so "|" splits as a literal character rather than as
                // regex alternation: "42|3" gives ["42", "3"].
                val splitData = value.split(SPLIT_REGEX.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // A malformed entry makes Integer.valueOf throw, which ends the scan early; the
                // count read up to that point is then used.
                if (Integer.valueOf(splitData[0]) == notificationId.id) {
                    currentCount = Integer.valueOf(splitData[1])
                    iterator.remove()
                }
            }
        } catch (e: Exception) {
            FL.e(TAG, "incrementCount()::Failed: ${e.message}")
        }

        // Worked example: a stored "42|3" for id 42 gives currentCount 3, this returns 4, and
        // saveCount writes "42|4".
        currentCount++

        saveCount(notificationId, currentCount, notificationType)
        return currentCount
    }

    private fun saveCount(
        notificationId: NotificationId,
        count: Int,
        notificationType: IxrivikNotifications.NotificationType
    ) {
        try {
            // Work on a copy: the set returned by SharedPreferences must not be modified
            val set = HashSet(prefs.getStringSet(getKey(notificationType), HashSet()) as MutableSet<String>)

            val value = "${notificationId.id}$SPLIT_CHARACTER$count"

            // Every entry with the same id is removed before the new value is added, so duplicate
            // entries for an id collapse into one.
            val iterator = set.iterator()
            while (iterator.hasNext()) {
                val rawValue = iterator.next()
                val splitData = rawValue.split(SPLIT_REGEX.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (Integer.valueOf(splitData[0]) == notificationId.id) {
                    iterator.remove()
                }
            }
            set.add(value)

            val editor = prefs.edit()

            editor.putStringSet(getKey(notificationType), set)
            // apply() writes asynchronously, so a read straight after this call may still see the
            // old set.
            editor.apply()
        } catch (e: Exception) {
            FL.e(TAG, "saveCount()::Failed: ${e.message}")
        }

    }

    fun clearCount(notificationId: NotificationId, notificationType: IxrivikNotifications.NotificationType) {
        // The entry is kept with count 0 rather than removed, so the next incrementCount returns
        // 1.
        saveCount(notificationId, 0, notificationType)
    }

    fun clearAllCount(notificationType: IxrivikNotifications.NotificationType) {
        val editor = prefs.edit()

        editor.putStringSet(getKey(notificationType), emptySet())
        editor.apply()
    }

    private fun getKey(notificationType: IxrivikNotifications.NotificationType): String {
        // The preference key is the type's toString(), so each type gets its own set.
        return notificationType.toString()
    }

}
