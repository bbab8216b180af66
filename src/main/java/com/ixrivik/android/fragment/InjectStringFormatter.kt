/*
 * Defers resolving a StringFormatter from Koin until invoke, and reuses the qualifier and
 * parameters given at construction for every lookup.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.util.conversion.StringFormatter
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectStringFormatter(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> StringFormatter {

    override fun invoke(): StringFormatter {
        // Picking the component's own scope lets definitions bound to that scope resolve; other
        // components resolve against the root scope.
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(qualifier = qualifier, parameters = parameters)
    }
}
