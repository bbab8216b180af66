/*
 * Koin definition that builds a new IxrivikAnalytics on every call, leaving scope and params
 * unused.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.analytics.IxrivikAnalytics
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val IxrivikAnalyticsDefinition = { scope: Scope, params: ParametersHolder ->
    IxrivikAnalytics()
}
