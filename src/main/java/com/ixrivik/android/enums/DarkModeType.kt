/*
 * The ordinal is the spinner index, so reordering the constants changes which spinner row maps to
 * which mode.
 */
package com.ixrivik.android.enums

/**
 * Night mode choice of the user. The order is the order of the dark mode spinner: 0 system,
 * 1 dark, 2 light.
 */
enum class DarkModeType {
    SYSTEM,
    DARK,
    LIGHT
}
