/*
 * Resolves an EmailBodyComposer from Koin each time it is invoked, passing the qualifier and the
 * still-unevaluated parameters lambda through unchanged.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.util.EmailBodyComposer
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectEmailBodyComposer(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> EmailBodyComposer {

    override fun invoke(): EmailBodyComposer {
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        // Koin throws if the chosen scope has no matching definition, so a missing binding
        // surfaces at invoke, not at construction.
        return scope.get(qualifier = qualifier, parameters = parameters)
    }
}
