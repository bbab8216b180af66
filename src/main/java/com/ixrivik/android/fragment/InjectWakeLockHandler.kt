/*
 * Provides the WakeLockHandler from Koin through a function object. Each call resolves it again
 * with the stored qualifier and parameters and returns it as Any.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.util.WakeLockHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class InjectWakeLockHandler(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?) : () -> Any {

    override fun invoke(): Any {

        // Use the component's own scope if it has one, otherwise the root scope
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        // The instance comes from whichever scope was picked above, so components with their own
        // scope get their own binding.
        return scope.get<WakeLockHandler>(WakeLockHandler::class, qualifier, parameters)
    }
}
