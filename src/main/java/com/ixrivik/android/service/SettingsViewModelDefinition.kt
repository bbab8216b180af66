/*
 * Builds a SettingsViewModel for Koin from three dependencies, each resolved by its constructor
 * parameter type.
 */
package com.ixrivik.android.service

import com.ixrivik.android.viewmodel.SettingsViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val settingsViewModelDefinition: Scope.(ParametersHolder) -> SettingsViewModel = {
  SettingsViewModel(get(), get(), get())
}
