/*
 * Koin definition that builds an SmsHandler from the Android context Koin holds.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.communication.SmsHandler
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Throws if Koin was started without an Android context; params is ignored.
 */
val SmsHandlerDefinition = { scope: Scope, params: ParametersHolder ->
    SmsHandler(scope.androidContext())
}
