package com.ixrivik.android.recycler

import com.ixrivik.android.preferences.CapabilityPrefs
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves CapabilityPrefs on each call; no caching, so each invocation repeats the Koin lookup.
 * The qualifier and parameters are passed through unchanged.
 */
class CapabilityPrefsProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> CapabilityPrefs {
    override fun invoke(): CapabilityPrefs {
        // Scoped components resolve from their own scope; plain components use the root scope of
        // their Koin instance.
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(CapabilityPrefs::class, qualifier, parameters)
    }
}
