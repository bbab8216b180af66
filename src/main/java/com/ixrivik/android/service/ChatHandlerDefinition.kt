/*
 * Koin definition that builds a ChatHandler from the Android context Koin holds.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.communication.ChatHandler
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Throws if Koin was started without an Android context; params is ignored.
 */
val ChatHandlerDefinition = { scope: Scope, params: ParametersHolder ->
    ChatHandler(scope.androidContext())
}
