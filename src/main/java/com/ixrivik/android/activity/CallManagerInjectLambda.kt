/*
 * Resolves a CallManager through Koin each time it is called; the instance returned depends on how
 * the definition is declared, not on this class.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.dialer.CallManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class CallManagerInjectLambda(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> CallManager {
    override fun invoke(): CallManager =
        ((component as? KoinScopeComponent)
            ?.let {
                // A KoinScopeComponent is asked through its own scope first.
                it.scope
            }
            ?: run {
                // Any other component falls back to the root scope of its Koin instance, so scoped
                // definitions are not visible.
                component.getKoin().scopeRegistry.rootScope
            })
            .get(CallManager::class, qualifier, parameters)

}
