/*
 * Resolves a CommunicationApiService through Koin on every call, with nothing cached. A
 * KoinScopeComponent uses its own scope, and any other component uses its Koin root scope.
 */
package com.ixrivik.android.recycler

import com.ixrivik.android.server.service.CommunicationApiService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class CommunicationApiServiceProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> CommunicationApiService {
    override fun invoke(): CommunicationApiService {
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        // The qualifier and parameter factory are passed through unchanged, and either may be
        // null.
        return scope.get(CommunicationApiService::class, qualifier, parameters)
    }
}
