/*
 * Koin definition that builds a new NavigationManager on every call, leaving scope and params
 * unused.
 */
package com.ixrivik.android.service

import com.ixrivik.android.navigation.NavigationManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val NavigationManagerDefinition = { scope: Scope, params: ParametersHolder ->
    NavigationManager()
}
