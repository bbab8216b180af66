/*
 * Koin definition that builds a PushMessageLogger from the Android context Koin holds.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.logging.PushMessageLogger
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Throws if Koin was started without an Android context; params is ignored.
 */
val PushMessageLoggerDefinition = { scope: Scope, params: ParametersHolder ->
    PushMessageLogger(scope.androidContext())
}
