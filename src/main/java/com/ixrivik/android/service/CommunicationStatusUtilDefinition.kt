/*
 * Koin definition that builds a new CommunicationStatusUtil on every call, leaving scope and
 * params unused.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.communication.CommunicationStatusUtil
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val CommunicationStatusUtilDefinition = { scope: Scope, params: ParametersHolder ->
    CommunicationStatusUtil()
}
