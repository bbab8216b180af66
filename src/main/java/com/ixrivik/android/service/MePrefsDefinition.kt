/*
 * Koin definition that builds MePrefs from the Android context Koin holds.
 */
package com.ixrivik.android.service

import com.ixrivik.android.preferences.MePrefs
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Throws if Koin was started without an Android context; params is ignored.
 */
val MePrefsDefinition = { scope: Scope, params: ParametersHolder ->
    MePrefs(scope.androidContext())
}
