/*
 * Fetches VersionPrefs from Koin at call time, using the component's scope when it has one.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.preferences.VersionPrefs
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [VersionPrefs] from the component's own scope, or from the root scope
 */
internal class InjectVersionPrefs(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> VersionPrefs {
    /**
     * The root scope is the fallback for components that are not KoinScopeComponents. The
     * qualifier and parameters are forwarded as given, and a missing definition causes get to
     * throw.
     */
    override fun invoke(): VersionPrefs = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(VersionPrefs::class, qualifier, parameters)
}
