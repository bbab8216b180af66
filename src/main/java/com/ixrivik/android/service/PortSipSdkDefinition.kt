/*
 * Koin factory function that creates an instance of the PortSIP library's PortSipSdk.
 */
package com.ixrivik.android.service

import com.portsip.PortSipSdk
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PortSipSdkDefinition : Function2<Scope, ParametersHolder, PortSipSdk> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): PortSipSdk {

        // The SDK object is built with its no-argument constructor, so no scope lookup takes
        // place.
        return PortSipSdk()
    }
}
