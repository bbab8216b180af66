/*
 * The constants carry no data; callers only compare which one they hold.
 */
package com.ixrivik.android.enums

/**
 * Where an incoming chat was triggered from: a tap on its notification or the push message itself.
 */
enum class ChatSource {
    NOTIFICATION_CLICK,
    PUSH_MESSAGE
}
