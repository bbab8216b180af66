/*
 * Fetches the IntentHandler from Koin whenever the function object is invoked. The result is
 * returned as Any, so callers cast it.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.util.IntentHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class InjectIntentHandler(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?) : () -> Any {

    override fun invoke(): Any {

        // Use the component's own scope if it has one, otherwise the root scope
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        // The lookup is bound to the component passed in, and the scope it uses is decided fresh
        // on each call, not at construction.
        return scope.get<IntentHandler>(IntentHandler::class, qualifier, parameters)
    }
}
