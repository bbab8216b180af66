/*
 * Resolves an AppEventPublisher from Koin each time it is invoked. The result is typed as Any, so
 * the caller must cast it back.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.util.publisher.AppEventPublisher
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class InjectAppEventPublisher(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?) : () -> Any {

    override fun invoke(): Any {

        // Use the component's own scope if it has one, otherwise the root scope
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        // The qualifier and parameters are forwarded unchanged, so the same lookup runs on every
        // call and Koin's definition decides whether the instance is shared.
        return scope.get<AppEventPublisher>(AppEventPublisher::class, qualifier, parameters)
    }
}
