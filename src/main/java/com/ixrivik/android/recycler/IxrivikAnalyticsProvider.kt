package com.ixrivik.android.recycler

import com.ixrivik.android.util.analytics.IxrivikAnalytics
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves a IxrivikAnalytics on each call; qualifier and parameters are passed through unchanged
 * and may both be null.
 */
class IxrivikAnalyticsProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> IxrivikAnalytics {
    override fun invoke(): IxrivikAnalytics {
        // KoinScopeComponent resolves from its own scope, otherwise from the root scope of the
        // component's Koin instance.
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(IxrivikAnalytics::class, qualifier, parameters)
    }
}
