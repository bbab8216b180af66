/*
 * Supplies Koin with an AppEventPublisher through a function that takes a scope and a parameter
 * holder.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.publisher.AppEventPublisher
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AppEventPublisherDefinition : Function2<Scope, ParametersHolder, AppEventPublisher> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): AppEventPublisher {

        // Each call builds a new publisher and reads nothing from the scope.
        return AppEventPublisher()
    }
}
