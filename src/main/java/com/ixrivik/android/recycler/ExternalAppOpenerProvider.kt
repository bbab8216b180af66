/*
 * Looks up an ExternalAppOpener from Koin every time it is invoked, so each call repeats the
 * lookup.
 */
package com.ixrivik.android.recycler

import com.ixrivik.android.util.ExternalAppOpener
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ExternalAppOpenerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ExternalAppOpener {
    override fun invoke(): ExternalAppOpener {
        // A scoped component resolves from its own scope. Any other component falls back to the
        // root scope.
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        // Qualifier and parameters pass through as given.
        return scope.get(ExternalAppOpener::class, qualifier, parameters)
    }
}
