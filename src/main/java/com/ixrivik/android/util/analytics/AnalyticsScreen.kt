/*
 * One constant for each screen reported to analytics; the values are CamelCase forms of the names,
 * e.g. OTHERSETTINGS sends "OtherSettings".
 */
package com.ixrivik.android.util.analytics

/**
 * The value is the screen name that is sent.
 */
enum class AnalyticsScreen(val value: String) {
    ADDRESSABLE("Addressable"),
    FAVORITES("Favorites"),
    INBOX("Inbox"),
    LOGIN("Login"),
    MAIN("Main"),
    OTHERSETTINGS("OtherSettings"),
    SETTINGS("Settings"),
    SPLASH("Splash"),
    STATISTICS("Statistics"),
    TODO("Todo");
}
