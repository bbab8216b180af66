package com.ixrivik.android.service

import com.ixrivik.android.util.Network
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin definition for Network, constructed from the Android context registered with Koin.
 */
internal object NetworkDefinition : Function2<Scope, ParametersHolder, Network> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): Network {

        return Network(
                androidContext = scope.androidContext()
        )
    }
}
