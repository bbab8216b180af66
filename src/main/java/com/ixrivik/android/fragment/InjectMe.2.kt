package com.ixrivik.android.fragment

import com.ixrivik.android.util.data.Me
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lazy provider of Me; each invoke repeats the Koin lookup, with the qualifier and parameters
 * forwarded unchanged to choose the matching definition.
 */
class InjectMe(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?) : () -> Any {

    override fun invoke(): Any {

        // Use the component's own scope if it has one, otherwise the root scope
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        // Throws when no definition of Me matches in the chosen scope.
        return scope.get<Me>(Me::class, qualifier, parameters)
    }
}
