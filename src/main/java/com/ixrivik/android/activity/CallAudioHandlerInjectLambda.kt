/*
 * Looks up a CallAudioHandler from Koin on each invocation and keeps nothing between calls;
 * qualifier and parameters are passed through unchanged to the lookup.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.dialer.CallAudioHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class CallAudioHandlerInjectLambda(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> CallAudioHandler {
    override fun invoke(): CallAudioHandler =
        ((component as? KoinScopeComponent)
            ?.let {
                // Scoped components resolve in their own scope, where scoped definitions for this
                // component live.
                it.scope
            }
            ?: run {
                // Without a scope, the root scope of the component's Koin instance is used, so
                // only root-level definitions match.
                component.getKoin().scopeRegistry.rootScope
            })
            .get(CallAudioHandler::class, qualifier, parameters)

}
