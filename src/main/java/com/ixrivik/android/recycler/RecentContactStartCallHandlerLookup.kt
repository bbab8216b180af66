/*
 * Supplies StartCallHandler as a function object; every invoke performs a new Koin lookup using
 * the qualifier and parameters passed at construction, so callers get whatever that scope resolves
 * at call time.
 */
package com.ixrivik.android.recycler

import com.ixrivik.android.navigation.StartCallHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves [StartCallHandler] from the component's own scope, or from the root scope otherwise.
@Suppress("ktlint")
class RecentContactStartCallHandlerLookup(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> StartCallHandler {
    override fun invoke(): StartCallHandler {
        val scope = thisInject.run { (thisInject as? KoinScopeComponent)?.scope ?: getKoin().scopeRegistry.rootScope }
        // Koin throws if no StartCallHandler definition matches the qualifier; a null parameters
        // lambda passes none.
        return scope.get(StartCallHandler::class, qualifier, parameters)
    }
}
