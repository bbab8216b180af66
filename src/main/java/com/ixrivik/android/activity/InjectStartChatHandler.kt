/*
 * Resolves a StartChatHandler from Koin only when called, keeping construction free of any lookup.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.navigation.StartChatHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [com.ixrivik.android.navigation.StartChatHandler] from the component's own scope, or from the root scope
 */
internal class InjectStartChatHandler(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> StartChatHandler {
    /**
     * Scope choice follows the component type: its own scope for a KoinScopeComponent, the root
     * scope otherwise. The qualifier and parameters are forwarded, and a failed match makes get
     * throw rather than return null.
     */
    override fun invoke(): StartChatHandler = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(StartChatHandler::class, qualifier, parameters)
}
