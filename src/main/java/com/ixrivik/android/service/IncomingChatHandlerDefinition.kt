/*
 * Koin definition that builds a new IncomingChatHandler on every call, leaving scope and params
 * unused.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.communication.IncomingChatHandler
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val IncomingChatHandlerDefinition = { scope: Scope, params: ParametersHolder ->
    IncomingChatHandler()
}
