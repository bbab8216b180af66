package com.ixrivik.android.fragment

import com.ixrivik.android.preferences.CapabilityPrefs
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lazy provider of CapabilityPrefs; each invoke resolves through Koin again, passing the qualifier
 * and parameters through unchanged.
 */
class InjectCapabilityPrefs(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?) : () -> Any {

    override fun invoke(): Any {

        // Use the component's own scope if it has one, otherwise the root scope
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        // Throws when no CapabilityPrefs definition matches in this scope chain.
        return scope.get<CapabilityPrefs>(CapabilityPrefs::class, qualifier, parameters)
    }
}
