/*
 * Resolves a CallManager through Koin whenever it is invoked, with no caching of its own.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.dialer.CallManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [CallManager] from the component's own scope, or from the root scope
 */
internal class InjectCallManager(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> CallManager {
    /**
     * Scope choice: a KoinScopeComponent's own scope first, else the Koin root scope. Whether each
     * call yields a fresh instance depends on how CallManager is defined there, and lookup fails
     * with an exception if it isn't.
     */
    override fun invoke(): CallManager = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(CallManager::class, qualifier, parameters)
}
