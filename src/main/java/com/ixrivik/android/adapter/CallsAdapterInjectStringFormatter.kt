/*
 * Deferred provider that resolves StringFormatter from Koin only when invoked. The lookup uses the
 * component's own scope if it is a KoinScopeComponent, otherwise the Koin root scope, with the
 * qualifier and parameters passed through.
 */
package com.ixrivik.android.adapter

import com.ixrivik.android.util.conversion.StringFormatter
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class CallsAdapterInjectStringFormatter(private val component: KoinComponent, private val qualifier: Qualifier?, private val parameters: (() -> ParametersHolder)?) : (() -> Any) {
    override fun invoke(): Any = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(StringFormatter::class, qualifier, parameters)
}
