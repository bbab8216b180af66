/*
 * Supplies a fresh SearchFragmentViewModel wired to the AddressableApiService that the surrounding
 * Koin scope resolves; the ParametersHolder goes unused.
 */
package com.ixrivik.android.service

import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.viewmodel.SearchFragmentViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val SearchFragmentViewModelDefinition: Scope.(ParametersHolder) -> SearchFragmentViewModel =
    { SearchFragmentViewModel(get<AddressableApiService>()) }
