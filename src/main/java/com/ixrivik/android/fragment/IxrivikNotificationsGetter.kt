package com.ixrivik.android.fragment

import com.ixrivik.android.util.IxrivikNotifications
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lazily resolves IxrivikNotifications from Koin on invoke, preferring the component's own scope
 * and otherwise using the root scope of its Koin instance.
 */
class IxrivikNotificationsGetter(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?
) : Function0<IxrivikNotifications> {
    override fun invoke(): IxrivikNotifications {
        // Only KoinScopeComponent exposes a scope; a plain KoinComponent falls back to the root
        // scope, where a scope-only definition is missing.
        return if (thisInject is KoinScopeComponent)
            thisInject.scope.get(IxrivikNotifications::class, qualifier, parameters)
        else
            thisInject.getKoin().scopeRegistry.rootScope.get<IxrivikNotifications>(
                IxrivikNotifications::class,
                qualifier,
                parameters
            )
    }
}
