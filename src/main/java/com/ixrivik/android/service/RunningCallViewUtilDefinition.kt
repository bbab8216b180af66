/*
 * Koin definition that builds a new RunningCallViewUtil on every call, leaving scope and params
 * unused.
 */
package com.ixrivik.android.service

import com.ixrivik.android.view.util.RunningCallViewUtil
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val RunningCallViewUtilDefinition = { scope: Scope, params: ParametersHolder ->
    RunningCallViewUtil()
}
