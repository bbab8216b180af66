package com.ixrivik.android.recycler

import com.ixrivik.android.preferences.VersionPrefs
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves VersionPrefs through Koin on each invocation, with no caching. A KoinScopeComponent
 * supplies its own scope; any other component uses the Koin root scope.
 */
class VersionPrefsProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> VersionPrefs {
    override fun invoke(): VersionPrefs {
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        // The qualifier and parameters may be null and are forwarded unchanged.
        return scope.get(VersionPrefs::class, qualifier, parameters)
    }
}
