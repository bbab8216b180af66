package com.ixrivik.android.recycler

import com.ixrivik.android.util.communication.IxrivikDialerManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves a IxrivikDialerManager on each invocation; nothing is cached, so every call performs a
 * fresh Koin lookup.
 */
class IxrivikDialerManagerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> IxrivikDialerManager {
    override fun invoke(): IxrivikDialerManager {
        // A scoped component uses its own scope, any other component the root scope of its Koin
        // instance.
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(IxrivikDialerManager::class, qualifier, parameters)
    }
}
