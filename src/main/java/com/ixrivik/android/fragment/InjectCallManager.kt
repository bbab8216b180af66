/*
 * Defers the Koin lookup of a CallManager to each invoke, rather than resolving it when the object
 * is built.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.dialer.CallManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectCallManager(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> CallManager {

    override fun invoke(): CallManager {
        // Scope components look up in their own scope, so definitions bound to that scope are
        // found; other components use the root scope.
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(qualifier = qualifier, parameters = parameters)
    }
}
