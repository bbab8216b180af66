/*
 * Builds an AddressableViewModel for Koin from five dependencies taken from the resolving scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.viewmodel.AddressableViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Each get() resolves by its constructor parameter's type, and a missing binding throws at that
 * point.
 */
internal val addressableViewModelDefinition: Scope.(ParametersHolder) -> AddressableViewModel = {
  AddressableViewModel(get(), get(), get(), get(), get())
}
