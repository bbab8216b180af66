/*
 * Fetches a CallScreenHandler from Koin on every invocation, with the stored qualifier and
 * parameters, and caches nothing itself, so callers wanting a single instance must keep the
 * result.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.util.CallScreenHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class CallScreenHandlerInjectLambda(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> CallScreenHandler {
    override fun invoke(): CallScreenHandler =
        ((component as? KoinScopeComponent)
            ?.let {
                // When the component owns a scope, lookup happens there.
                it.scope
            }
            ?: run {
                // Otherwise the root scope of the component's Koin instance serves the request,
                // and a missing root definition makes the get call fail.
                component.getKoin().scopeRegistry.rootScope
            })
            .get(CallScreenHandler::class, qualifier, parameters)

}
