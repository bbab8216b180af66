/*
 * Builds an AuthViewModel for Koin from seven dependencies in the resolving scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.viewmodel.AuthViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Runs only when the view model is requested, so any unregistered constructor type fails then, not
 * at startup.
 */
internal val authViewModelDefinition: Scope.(ParametersHolder) -> AuthViewModel = {
  AuthViewModel(get(), get(), get(), get(), get(), get(), get())
}
