/*
 * Koin definition lambda creating a CalendarBarViewModel on every call, with AddressableApiService
 * looked up through get in the current scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.viewmodel.CalendarBarViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val CalendarBarViewModelDefinition: Scope.(ParametersHolder) -> CalendarBarViewModel =
    { CalendarBarViewModel(get<AddressableApiService>()) }
