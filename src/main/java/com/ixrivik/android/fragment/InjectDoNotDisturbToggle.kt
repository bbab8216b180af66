/*
 * Turns a Koin lookup of the DoNotDisturbToggle into a function object. The lookup runs on each
 * invoke, and the result comes back untyped as Any.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.util.media.DoNotDisturbToggle
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class InjectDoNotDisturbToggle(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?) : () -> Any {

    override fun invoke(): Any {

        // Use the component's own scope if it has one, otherwise the root scope
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        // Nothing is cached here, so calling invoke twice performs two lookups with the same
        // qualifier and parameters.
        return scope.get<DoNotDisturbToggle>(DoNotDisturbToggle::class, qualifier, parameters)
    }
}
