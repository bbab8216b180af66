package com.ixrivik.android.fragment

import com.ixrivik.android.util.PermissionRequester
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lazy provider of PermissionRequester; every invoke repeats the Koin lookup, so the instance
 * lifetime follows the definition, not this wrapper.
 */
class InjectPermissionRequester(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?) : () -> Any {

    override fun invoke(): Any {

        // Use the component's own scope if it has one, otherwise the root scope
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        // Throws if PermissionRequester has no matching definition here.
        return scope.get<PermissionRequester>(PermissionRequester::class, qualifier, parameters)
    }
}
