/*
 * Koin definition that builds a CallConfirmationToggle from the Android context Koin holds.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.media.CallConfirmationToggle
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Throws if Koin was started without an Android context; params is ignored.
 */
val CallConfirmationToggleDefinition = { scope: Scope, params: ParametersHolder ->
	CallConfirmationToggle(scope.androidContext())
}
