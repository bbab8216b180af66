/*
 * Supplies an AvatarDataSource from Koin each time it is invoked, as a plain function; no instance
 * is kept here, so reuse depends on how the definition is declared.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.avatar.AvatarDataSource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class AvatarDataSourceInjectLambda(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> AvatarDataSource {
    override fun invoke(): AvatarDataSource =
        ((component as? KoinScopeComponent)
            ?.let {
                // A component that carries its own Koin scope resolves there, so scoped
                // definitions are found.
                it.scope
            }
            ?: run {
                // Other components fall back to the root scope of their Koin instance.
                component.getKoin().scopeRegistry.rootScope
            })
            .get(AvatarDataSource::class, qualifier, parameters)

}
