/*
 * Hands Network objects to Koin without looking anything up in the scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.Network
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin definition for Network, which takes no arguments.
 */
internal object NetworkDefinition : Function2<Scope, ParametersHolder, Network> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): Network {

        // A new Network object is built on each invocation of this function.
        return Network()
    }
}
