/*
 * Koin definition that constructs a StartCalendarHandler with no dependencies, ignoring any passed
 * parameters.
 */
package com.ixrivik.android.service

import com.ixrivik.android.navigation.StartCalendarHandler

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val StartCalendarHandlerDefinition: Scope.(ParametersHolder) -> StartCalendarHandler =
    { StartCalendarHandler() }
