/*
 * Deferred provider that resolves CallScreenHandler from Koin only when invoked. It looks up the
 * component's own scope if it is a KoinScopeComponent, otherwise the root scope, passing the
 * qualifier and parameters through.
 */
package com.ixrivik.android.adapter

import com.ixrivik.android.util.CallScreenHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class CallsAdapterInjectCallScreenHandler(private val component: KoinComponent, private val qualifier: Qualifier?, private val parameters: (() -> ParametersHolder)?) : (() -> Any) {
    override fun invoke(): Any = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(CallScreenHandler::class, qualifier, parameters)
}
