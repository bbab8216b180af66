/*
 * Koin definition that produces a CallManager from the Android context reachable through the given
 * scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.dialer.CallManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CallManagerDefinition : Function2<Scope, ParametersHolder, CallManager> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): CallManager {

        // Resolution fails at this point if no Android context was supplied when Koin started.
        return CallManager(context = scope.androidContext())
    }
}
