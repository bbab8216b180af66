/*
 * Resolves CapabilityPrefs through Koin on each invocation, using its own scope when the component
 * has one and the root scope otherwise; nothing is cached in this class.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.preferences.CapabilityPrefs
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class CapabilityPrefsInjectLambda(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> CapabilityPrefs {
    override fun invoke(): CapabilityPrefs =
        ((component as? KoinScopeComponent)
            ?.let {
                // Scoped components are resolved in their own scope, so scoped definitions for
                // them apply.
                it.scope
            }
            ?: run {
                // For a component without a scope, the lookup uses the root scope of its Koin
                // instance.
                component.getKoin().scopeRegistry.rootScope
            })
            .get(CapabilityPrefs::class, qualifier, parameters)

}
