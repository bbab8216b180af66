/*
 * Builds a BaseAddressableEditorViewModel for Koin from one dependency, resolved by its
 * constructor parameter type from the calling scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.viewmodel.BaseAddressableEditorViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val baseAddressableEditorViewModelDefinition: Scope.(ParametersHolder) -> BaseAddressableEditorViewModel =
  {
    BaseAddressableEditorViewModel(get())
  }
