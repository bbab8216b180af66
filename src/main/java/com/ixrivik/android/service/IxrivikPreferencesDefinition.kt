/*
 * Builds IxrivikPreferences from the Android Context; androidContext() throws unless a Context was
 * given when Koin started.
 */
package com.ixrivik.android.service

import com.ixrivik.android.preferences.IxrivikPreferences

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val IxrivikPreferencesDefinition: Scope.(ParametersHolder) -> IxrivikPreferences = {
    IxrivikPreferences(androidContext())
}
