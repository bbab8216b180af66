/*
 * Koin definition that builds a new OrientationUtil, leaving scope and params unused.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.display.OrientationUtil
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val OrientationUtilDefinition = { scope: Scope, params: ParametersHolder ->
    OrientationUtil()
}
