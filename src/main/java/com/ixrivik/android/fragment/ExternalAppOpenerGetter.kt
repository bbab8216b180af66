/*
 * Function that resolves the ExternalAppOpener from Koin on invoke rather than at construction,
 * with an optional qualifier and parameters.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.util.ExternalAppOpener
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ExternalAppOpenerGetter(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?
) : Function0<ExternalAppOpener> {
    override fun invoke(): ExternalAppOpener {
        // If the component carries its own Koin scope the lookup uses it; otherwise it uses the
        // root scope of the component's Koin instance.
        return if (thisInject is KoinScopeComponent)
            thisInject.scope.get(ExternalAppOpener::class, qualifier, parameters)
        else
            thisInject.getKoin().scopeRegistry.rootScope.get<ExternalAppOpener>(
                ExternalAppOpener::class,
                qualifier,
                parameters
            )
    }
}
