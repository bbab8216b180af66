/*
 * Supplies Koin with a StartAddressableOverviewHandler and takes no dependencies from the scope or
 * its parameters.
 */
package com.ixrivik.android.service

import com.ixrivik.android.navigation.StartAddressableOverviewHandler
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object StartAddressableOverviewHandlerDefinition : Function2<Scope, ParametersHolder, StartAddressableOverviewHandler> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): StartAddressableOverviewHandler {

        // The handler is built with its no-argument constructor, giving a new object on each call.
        return StartAddressableOverviewHandler()
    }
}
