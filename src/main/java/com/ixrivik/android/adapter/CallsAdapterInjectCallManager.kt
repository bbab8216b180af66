/*
 * Deferred provider that resolves CallManager from Koin only when invoked. It uses the component's
 * own scope if the component is a KoinScopeComponent, otherwise the Koin root scope, and passes
 * the qualifier and parameters through.
 */
package com.ixrivik.android.adapter

import com.ixrivik.android.dialer.CallManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class CallsAdapterInjectCallManager(private val component: KoinComponent, private val qualifier: Qualifier?, private val parameters: (() -> ParametersHolder)?) : (() -> Any) {
    override fun invoke(): Any = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(CallManager::class, qualifier, parameters)
}
