/*
 * Fetches CapabilityPrefs from Koin each time it is called, so the lookup happens at call time
 * rather than at construction.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.preferences.CapabilityPrefs
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [CapabilityPrefs] from the component's own scope, or from the root scope
 */
internal class InjectCapabilityPrefs(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> CapabilityPrefs {
    /**
     * If the component is a KoinScopeComponent, its scope answers first; otherwise the root scope
     * of the component's Koin instance is used. A missing definition makes get throw instead of
     * returning null.
     */
    override fun invoke(): CapabilityPrefs = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(CapabilityPrefs::class, qualifier, parameters)
}
