/*
 * Turns a Koin lookup of PermissionRequester into a callable that can be handed around and run
 * later.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.util.PermissionRequester
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [PermissionRequester] from the component's own scope, or from the root scope
 */
internal class InjectPermissionRequester(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> PermissionRequester {
    /**
     * The cast to KoinScopeComponent decides the scope: its own scope if it has one, otherwise the
     * root scope. Nothing is cached here, so repeated calls repeat the lookup, and a missing
     * definition throws.
     */
    override fun invoke(): PermissionRequester = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(PermissionRequester::class, qualifier, parameters)
}
