/*
 * Builds a WallboardsViewModel for Koin from one dependency, resolved by its parameter type when
 * requested.
 */
package com.ixrivik.android.service

import com.ixrivik.android.viewmodel.WallboardsViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val wallboardsViewModelDefinition: Scope.(ParametersHolder) -> WallboardsViewModel = {
  WallboardsViewModel(get())
}
