package com.ixrivik.android.fragment

import com.ixrivik.android.preferences.IxrivikPreferences
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lazy provider of IxrivikPreferences; every invoke performs a fresh Koin lookup, and the qualifier
 * and parameters are passed through unchanged to select and build the instance.
 */
class InjectIxrivikPreferences(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?) : () -> Any {

    override fun invoke(): Any {

        // Use the component's own scope if it has one, otherwise the root scope
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        // A missing definition for this type and qualifier makes the lookup throw.
        return scope.get<IxrivikPreferences>(IxrivikPreferences::class, qualifier, parameters)
    }
}
