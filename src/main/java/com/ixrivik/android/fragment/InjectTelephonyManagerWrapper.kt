/*
 * Obtains the TelephonyManagerWrapper from Koin on demand through a function object. The value is
 * returned as Any and resolved again on each call.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.util.systemservicewrappers.TelephonyManagerWrapper
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class InjectTelephonyManagerWrapper(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?) : () -> Any {

    override fun invoke(): Any {

        // Use the component's own scope if it has one, otherwise the root scope
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        // Because the lookup runs inside invoke, a missing definition only surfaces when the
        // wrapper is first needed, not when this object is built.
        return scope.get<TelephonyManagerWrapper>(TelephonyManagerWrapper::class, qualifier, parameters)
    }
}
