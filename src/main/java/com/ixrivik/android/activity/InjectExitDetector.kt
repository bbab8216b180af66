/*
 * Supplies an ExitDetector on demand by asking Koin, scoped to the given component when it has a
 * scope.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.util.ExitDetector
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [ExitDetector] from the component's own scope, or from the root scope
 */
internal class InjectExitDetector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ExitDetector {
    /**
     * The elvis operator falls back to the root scope only when the component is not a
     * KoinScopeComponent. Each invocation performs a fresh lookup, and any reuse of instances
     * comes from the Koin definition.
     */
    override fun invoke(): ExitDetector = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(ExitDetector::class, qualifier, parameters)
}
