/*
 * Returns the Me instance registered in Koin, resolved every time the function runs.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.util.data.Me
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [Me] from the component's own scope, or from the root scope
 */
internal class InjectMe(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Me {
    /**
     * A KoinScopeComponent's own scope takes precedence over the root scope. The type, qualifier
     * and parameters together pick the definition, and an unmatched lookup throws.
     */
    override fun invoke(): Me = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(Me::class, qualifier, parameters)
}
