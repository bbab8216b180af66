/*
 * Koin definition that creates a RunningCallsMonitor tied to the Android context available from
 * the resolving scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.communication.RunningCallsMonitor
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object RunningCallsMonitorDefinition : Function2<Scope, ParametersHolder, RunningCallsMonitor> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): RunningCallsMonitor {

        // A new monitor is built on each invocation, and resolution fails if Koin holds no Android
        // context.
        return RunningCallsMonitor(
                context = scope.androidContext()
        )
    }
}
