/*
 * Builds a FavouritesViewModel for Koin, resolving its single constructor dependency by type from
 * the current scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.viewmodel.FavouritesViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val favouritesViewModelDefinition: Scope.(ParametersHolder) -> FavouritesViewModel = {
  FavouritesViewModel(get())
}
