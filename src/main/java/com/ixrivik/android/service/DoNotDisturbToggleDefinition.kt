/*
 * Koin definition that builds a DoNotDisturbToggle from the Android context Koin holds.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.media.DoNotDisturbToggle
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Throws if Koin was started without an Android context; params is ignored.
 */
val DoNotDisturbToggleDefinition = { scope: Scope, params: ParametersHolder ->
	DoNotDisturbToggle(scope.androidContext())
}
