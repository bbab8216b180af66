/*
 * Obtains a RunningCallJobService from Koin each time it is invoked, relying on the component for
 * scope selection.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.service.RunningCallJobService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [RunningCallJobService] from the component's own scope, or from the root scope
 */
internal class InjectRunningCallJobService(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> RunningCallJobService {
    /**
     * When the component is a KoinScopeComponent its scope is queried; for plain KoinComponents
     * the root scope of getKoin() is used. Qualifier and parameters pass through, and an
     * unresolved type makes get throw.
     */
    override fun invoke(): RunningCallJobService = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(RunningCallJobService::class, qualifier, parameters)
}
