/*
 * Wraps a Koin lookup of IntentHandler in a function object that resolves lazily, at the moment it
 * is called.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.util.IntentHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [IntentHandler] from the component's own scope, or from the root scope
 */
internal class InjectIntentHandler(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> IntentHandler {
    /**
     * Scoped components resolve from their own scope, others from the root scope. The parameters
     * lambda is handed to Koin as is, and get throws when no matching definition exists.
     */
    override fun invoke(): IntentHandler = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(IntentHandler::class, qualifier, parameters)
}
