/*
 * Creates an InboxViewModel per invocation, taking its CommunicationApiService from the Koin scope
 * the definition runs in.
 */
package com.ixrivik.android.service

import com.ixrivik.android.server.service.CommunicationApiService
import com.ixrivik.android.viewmodel.InboxViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val InboxViewModelDefinition: Scope.(ParametersHolder) -> InboxViewModel =
    { InboxViewModel(get<CommunicationApiService>()) }
