/*
 * Koin definition that builds a new ClearDataJobService, with no use of scope or params.
 */
package com.ixrivik.android.service

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val ClearDataJobServiceDefinition = { scope: Scope, params: ParametersHolder ->
    ClearDataJobService()
}
