package com.ixrivik.android.fragment

import com.ixrivik.android.preferences.IxrivikPreferences
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lazily resolves IxrivikPreferences from Koin, so the lookup happens on invoke rather than
 * construction. Scope components use their own scope, others fall back to the root scope.
 * The qualifier and parameters are passed through unchanged.
 */
class InjectIxrivikPreferences(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> IxrivikPreferences {

    override fun invoke(): IxrivikPreferences {
        // Use the component's own scope if it has one, otherwise the root scope
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        // A missing definition for this type and qualifier makes the lookup throw.
        return scope.get(qualifier = qualifier, parameters = parameters)
    }
}
