package com.ixrivik.android.fragment

import com.ixrivik.android.util.PermissionRequester
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lazily resolves PermissionRequester from Koin on each invoke. A KoinScopeComponent resolves from
 * its own scope; any other component resolves from the root scope.
 * The qualifier and parameters are passed through unchanged.
 */
class InjectPermissionRequester(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> PermissionRequester {

    override fun invoke(): PermissionRequester {
        // Use the component's own scope if it has one, otherwise the root scope
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        // Throws if PermissionRequester has no matching definition here.
        return scope.get(qualifier = qualifier, parameters = parameters)
    }
}
