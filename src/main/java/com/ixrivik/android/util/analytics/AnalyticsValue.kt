/*
 * Lists the value strings reported in analytics events, plus a helper that turns booleans into
 * numbers.
 */
package com.ixrivik.android.util.analytics

enum class AnalyticsValue(val value: String) {
    LOGOUT("Logout"),
    VALUE("Value"),

    EDIT("Edit"),

    CALL("Call"),
    CONTACT("Contact"),
    COMMUNICATION("Communication"),
    CALENDAR("Calendar"),
    EMPLOYEE("Emplyee"),
    COLLEAGUE("Colleague"),
    CHAT("Chat"),
    SMS("SMS"),
    INBOX("Inbox"),
    FAVORITES("Favorites"),
    SETTINGS("Settings"),
    STATISTICS("Statistics"),
    TODO("Todo");

    companion object {
        /**
         * Maps true to 1 and false to 0, for example for values reported under the BOOLEAN label.
         */
        fun fromBoolean(value: Boolean): Int {
            return if (value) 1 else 0
        }
    }
}
