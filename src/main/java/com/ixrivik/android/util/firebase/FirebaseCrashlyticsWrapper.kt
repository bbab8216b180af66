/*
 * Gives the app one place to send Crashlytics log lines and non-fatal exceptions; each call goes
 * to the default instance.
 */
package com.ixrivik.android.util.firebase

import com.google.firebase.crashlytics.FirebaseCrashlytics

object FirebaseCrashlyticsWrapper {

    fun log(message: String) {
        FirebaseCrashlytics.getInstance().log(message)
    }

    fun recordException(t: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(t)
    }
}
