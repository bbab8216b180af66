/*
 * A plain enumeration with no fields or methods: DO_NOTHING followed by fourteen NAVIGATE_
 * targets.
 */
package com.ixrivik.android.enums

enum class NavigationFromCall {
    DO_NOTHING,
    NAVIGATE_PHONE,
    NAVIGATE_CALENDAR,
    NAVIGATE_CHAT,
    NAVIGATE_SMS,
    NAVIGATE_EMAIL,
    NAVIGATE_ADDRESS_BOOK,
    NAVIGATE_VIDEOCALL,
    NAVIGATE_INBOX,
    NAVIGATE_FAVOURITES,
    NAVIGATE_WALLBOARD,
    NAVIGATE_TODO,
    NAVIGATE_SETTINGS,
    NAVIGATE_CALENDAR_SEARCH,
    NAVIGATE_CHAT_SPECIFIC
}
