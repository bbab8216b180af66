/*
 * Constructs a StartCallHandler with no arguments; the scope and ParametersHolder are not
 * consulted.
 */
package com.ixrivik.android.service

import com.ixrivik.android.navigation.StartCallHandler

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val StartCallHandlerDefinition: Scope.(ParametersHolder) -> StartCallHandler =
    { StartCallHandler() }
