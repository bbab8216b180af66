package com.ixrivik.android.fragment

import com.ixrivik.android.preferences.IxrivikPreferences
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lazily resolves IxrivikPreferences from Koin, so the lookup happens on first invoke rather than
 * at construction, and the component's own scope is used when it has one.
 */
class IxrivikPreferencesGetter(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?
) : Function0<IxrivikPreferences> {
    override fun invoke(): IxrivikPreferences {
        // A scoped component resolves from its own scope; anything else falls back to the root
        // scope, so a scope-only definition fails to resolve there.
        return if (thisInject is KoinScopeComponent)
            thisInject.scope.get(IxrivikPreferences::class, qualifier, parameters)
        else
            thisInject.getKoin().scopeRegistry.rootScope.get<IxrivikPreferences>(
                IxrivikPreferences::class,
                qualifier,
                parameters
            )
    }
}
