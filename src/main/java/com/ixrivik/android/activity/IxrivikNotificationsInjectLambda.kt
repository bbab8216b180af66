package com.ixrivik.android.activity

import com.ixrivik.android.util.IxrivikNotifications
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves IxrivikNotifications on each invocation; a scoped component uses its own scope, and any
 * other component uses the root scope.
 */
internal class IxrivikNotificationsInjectLambda(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> IxrivikNotifications {
    override fun invoke(): IxrivikNotifications =
        ((component as? KoinScopeComponent)
            ?.let {
                it.scope
            }
            ?: run {
                component.getKoin().scopeRegistry.rootScope
            })
            .get(IxrivikNotifications::class, qualifier, parameters)

}
