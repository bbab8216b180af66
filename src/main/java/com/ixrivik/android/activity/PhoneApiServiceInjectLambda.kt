/*
 * Resolves a PhoneApiService through Koin on every invocation, choosing the component's own scope
 * when it has one and the root scope otherwise, and caching nothing between calls.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.server.service.PhoneApiService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class PhoneApiServiceInjectLambda(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> PhoneApiService {
    override fun invoke(): PhoneApiService =
        ((component as? KoinScopeComponent)
            ?.let {
                // This branch is taken only for components that implement KoinScopeComponent.
                it.scope
            }
            ?: run {
                // The root scope sees only root-level definitions, not ones bound to a scope.
                component.getKoin().scopeRegistry.rootScope
            })
            .get(PhoneApiService::class, qualifier, parameters)

}
