package com.ixrivik.android.recycler

import com.ixrivik.android.preferences.CapabilityPrefs

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Gives a Koin lookup of CapabilityPrefs as a function, with the qualifier and parameters fixed
 * when it is built. A new lookup is done on each call.
 */
class CapabilityPrefsProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Any? {

    override fun invoke(): Any? {
        // Use the component's own scope when it has one, otherwise the root scope
        val scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }

        return scope.get(CapabilityPrefs::class, qualifier, parameters)
    }
}
