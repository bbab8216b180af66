/*
 * Sends named Firebase Analytics events for the given context. A call with no bundle sends a fresh
 * empty Bundle.
 */
package com.ixrivik.android.wrapper

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsWrapper(private val context: Context) {

    val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    fun logEvent(name: String, bundle: Bundle = Bundle()) {
        firebaseAnalytics.logEvent(name, bundle)
    }

    fun logEvent(name: String) {
        logEvent(name, Bundle())
    }
}
