/*
 * Koin definition that builds a WakeLockHandler around the Android context obtained from the
 * resolving scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.WakeLockHandler
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WakeLockHandlerDefinition : Function2<Scope, ParametersHolder, WakeLockHandler> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): WakeLockHandler {

        // A new handler is built on each invocation, and this fails if Koin holds no Android
        // context.
        return WakeLockHandler(
                context = scope.androidContext()
        )
    }
}
