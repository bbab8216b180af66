/*
 * Builds a NewAddressableCreatorViewModel for Koin, resolving its one constructor argument by type
 * from the calling scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.viewmodel.NewAddressableCreatorViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val newAddressableCreatorViewModelDefinition: Scope.(ParametersHolder) -> NewAddressableCreatorViewModel =
  {
    NewAddressableCreatorViewModel(get())
  }
