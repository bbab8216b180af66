/*
 * Resolves a LegacyCallAudioHandler from Koin each time it is invoked, passing the stored
 * qualifier and parameters; callers needing one stable instance must keep the returned value
 * themselves.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.dialer.LegacyCallAudioHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class LegacyCallAudioHandlerInjectLambda(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> LegacyCallAudioHandler {
    override fun invoke(): LegacyCallAudioHandler =
        ((component as? KoinScopeComponent)
            ?.let {
                // A component with its own scope resolves there, so scoped definitions are found.
                it.scope
            }
            ?: run {
                // Others use the root scope of the component's Koin instance.
                component.getKoin().scopeRegistry.rootScope
            })
            .get(LegacyCallAudioHandler::class, qualifier, parameters)

}
