/*
 * Koin definition that builds VersionPrefs from the Android context Koin holds.
 */
package com.ixrivik.android.service

import com.ixrivik.android.preferences.VersionPrefs
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Throws if Koin was started without an Android context; params is ignored.
 */
val VersionPrefsDefinition = { scope: Scope, params: ParametersHolder ->
    VersionPrefs(scope.androidContext())
}
