/*
 * Koin definition that builds CapabilityPrefs around the Android context held by the resolving
 * scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.preferences.CapabilityPrefs
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CapabilityPrefsDefinition : Function2<Scope, ParametersHolder, CapabilityPrefs> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): CapabilityPrefs {

        // A new CapabilityPrefs is built on each invocation, and its only input is the context
        // from Koin.
        return CapabilityPrefs(
                context = scope.androidContext()
        )
    }
}
