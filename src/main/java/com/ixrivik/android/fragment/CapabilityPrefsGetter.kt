/*
 * Function that looks up CapabilityPrefs in Koin only when invoked, so constructing it resolves
 * nothing.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.preferences.CapabilityPrefs
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class CapabilityPrefsGetter(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?
) : Function0<CapabilityPrefs> {
    override fun invoke(): CapabilityPrefs {
        // A component that owns a Koin scope resolves from that scope; any other component falls
        // back to the root scope of its Koin instance.
        return if (thisInject is KoinScopeComponent)
            thisInject.scope.get(CapabilityPrefs::class, qualifier, parameters)
        else
            thisInject.getKoin().scopeRegistry.rootScope.get<CapabilityPrefs>(
                CapabilityPrefs::class,
                qualifier,
                parameters
            )
    }
}
