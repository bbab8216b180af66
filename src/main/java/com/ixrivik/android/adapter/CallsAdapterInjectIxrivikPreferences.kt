package com.ixrivik.android.adapter

import com.ixrivik.android.preferences.IxrivikPreferences
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lazily resolves IxrivikPreferences from Koin; used as a deferred provider so lookup happens on
 * first invocation, not at construction.
 */
internal class CallsAdapterInjectIxrivikPreferences(private val component: KoinComponent, private val qualifier: Qualifier?, private val parameters: (() -> ParametersHolder)?) : (() -> Any) {
    /**
     * A scoped component resolves from its own scope; any other component falls back to the root
     * scope.
     */
    override fun invoke(): Any = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(IxrivikPreferences::class, qualifier, parameters)
}
