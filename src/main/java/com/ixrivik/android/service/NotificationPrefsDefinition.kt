/*
 * Koin definition that builds NotificationPrefs from the Android context Koin holds.
 */
package com.ixrivik.android.service

import com.ixrivik.android.preferences.NotificationPrefs
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Throws if Koin was started without an Android context; params is ignored.
 */
val NotificationPrefsDefinition = { scope: Scope, params: ParametersHolder ->
    NotificationPrefs(scope.androidContext())
}
