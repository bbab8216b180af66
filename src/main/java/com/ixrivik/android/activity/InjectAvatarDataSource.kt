/*
 * Resolves an AvatarDataSource through Koin on each invocation, picking the scope according to
 * what kind of component was passed in.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.avatar.AvatarDataSource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [AvatarDataSource] from the component's own scope, or from the root scope
 */
internal class InjectAvatarDataSource(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> AvatarDataSource {
    /**
     * A component that also implements KoinScopeComponent supplies its own scope; any other
     * component falls back to the root scope. get throws if no definition matches the type and
     * qualifier.
     */
    override fun invoke(): AvatarDataSource = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(AvatarDataSource::class, qualifier, parameters)
}
