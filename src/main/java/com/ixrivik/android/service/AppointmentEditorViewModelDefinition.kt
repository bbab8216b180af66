/*
 * Koin definition that builds a new AppointmentEditorViewModel each time it runs, resolving its
 * AddressableApiService from the calling scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.viewmodel.AppointmentEditorViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val AppointmentEditorViewModelDefinition: Scope.(ParametersHolder) -> AppointmentEditorViewModel =
    { AppointmentEditorViewModel(get<AddressableApiService>()) }
