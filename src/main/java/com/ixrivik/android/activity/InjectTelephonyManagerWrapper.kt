/*
 * Packages a Koin lookup of TelephonyManagerWrapper as a function, so the wrapper is fetched only
 * when it is needed.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.util.systemservicewrappers.TelephonyManagerWrapper
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [TelephonyManagerWrapper] from the component's own scope, or from the root scope
 */
internal class InjectTelephonyManagerWrapper(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> TelephonyManagerWrapper {
    /**
     * A component that implements KoinScopeComponent answers from its own scope; others use the
     * root scope of their Koin instance. Every call repeats the lookup, and get throws if no
     * definition fits the type and qualifier.
     */
    override fun invoke(): TelephonyManagerWrapper = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(TelephonyManagerWrapper::class, qualifier, parameters)
}
