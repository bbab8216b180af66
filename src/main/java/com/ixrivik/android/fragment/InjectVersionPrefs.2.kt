package com.ixrivik.android.fragment

import com.ixrivik.android.preferences.VersionPrefs
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lazy provider of VersionPrefs; each invoke resolves through Koin again, passing the qualifier
 * and parameters through unchanged.
 */
class InjectVersionPrefs(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?) : () -> Any {

    override fun invoke(): Any {

        // Use the component's own scope if it has one, otherwise the root scope
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        // Throws when no VersionPrefs definition matches in this scope chain.
        return scope.get<VersionPrefs>(VersionPrefs::class, qualifier, parameters)
    }
}
