/*
 * Function that resolves Me from Koin only when invoked, forwarding the given qualifier and
 * parameter supplier.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.util.data.Me
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class MeGetter(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?
) : Function0<Me> {
    override fun invoke(): Me {
        // A component with its own scope resolves there; every other component falls back to its
        // Koin instance's root scope.
        return if (thisInject is KoinScopeComponent)
            thisInject.scope.get(Me::class, qualifier, parameters)
        else
            thisInject.getKoin().scopeRegistry.rootScope.get<Me>(
                Me::class,
                qualifier,
                parameters
            )
    }
}
