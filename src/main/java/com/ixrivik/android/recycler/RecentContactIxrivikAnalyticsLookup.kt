package com.ixrivik.android.recycler

import com.ixrivik.android.util.analytics.IxrivikAnalytics
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves [IxrivikAnalytics] from the component's own scope, or from the root scope otherwise.
@Suppress("ktlint")
class RecentContactIxrivikAnalyticsLookup(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> IxrivikAnalytics {
    override fun invoke(): IxrivikAnalytics {
        // A component that has its own scope resolves IxrivikAnalytics there. Any other component
        // falls back to the root scope, so scoped overrides apply only to scope components.
        val scope = thisInject.run { (thisInject as? KoinScopeComponent)?.scope ?: getKoin().scopeRegistry.rootScope }
        // Fails when no IxrivikAnalytics definition matches the qualifier; the parameters lambda
        // may be null.
        return scope.get(IxrivikAnalytics::class, qualifier, parameters)
    }
}
