/*
 * Koin definition that builds a new RunningCallJobService, with no use of scope or params.
 */
package com.ixrivik.android.service

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val RunningCallJobServiceDefinition = { scope: Scope, params: ParametersHolder ->
    RunningCallJobService()
}
