/*
 * Koin definition that builds a new VersionUtil, leaving scope and params unused.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.VersionUtil
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val VersionUtilDefinition = { scope: Scope, params: ParametersHolder ->
    VersionUtil()
}
