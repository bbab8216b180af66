/*
 * Fetches Me from Koin each time it is invoked, with the given qualifier and parameters; it stores
 * no result, so each call goes back to the container.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.util.data.Me
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class MeInjectLambda(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Me {
    override fun invoke(): Me =
        ((component as? KoinScopeComponent)
            ?.let {
                // Scoped components resolve Me in their own scope.
                it.scope
            }
            ?: run {
                // Any other component falls back to the root scope of its Koin instance.
                component.getKoin().scopeRegistry.rootScope
            })
            .get(Me::class, qualifier, parameters)

}
