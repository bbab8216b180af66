/*
 * Acts as a function that fetches a CallScreenHandler from Koin, using either the component's own
 * scope or the root scope.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.util.CallScreenHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [CallScreenHandler] from the component's own scope, or from the root scope
 */
internal class InjectCallScreenHandler(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> CallScreenHandler {
    /**
     * The safe cast yields null for components without a scope, which routes the lookup to the
     * root scope. The qualifier and parameters are forwarded unchanged, so a null qualifier
     * selects the unqualified definition.
     */
    override fun invoke(): CallScreenHandler = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(CallScreenHandler::class, qualifier, parameters)
}
