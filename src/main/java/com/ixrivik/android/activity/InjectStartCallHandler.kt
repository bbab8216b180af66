/*
 * Resolves a StartCallHandler from Koin only when called, so construction itself does no lookup.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.navigation.StartCallHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [com.ixrivik.android.navigation.StartCallHandler] from the component's own scope, or from the root scope
 */
internal class InjectStartCallHandler(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> StartCallHandler {
    /**
     * Uses the component's scope if it implements KoinScopeComponent, else the root scope. The
     * given qualifier and parameters select and configure the definition, and lookup throws when
     * none matches.
     */
    override fun invoke(): StartCallHandler = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(StartCallHandler::class, qualifier, parameters)
}
