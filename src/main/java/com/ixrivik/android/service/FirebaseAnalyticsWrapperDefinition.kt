/*
 * Koin definition that builds a FirebaseAnalyticsWrapper from the Android context Koin holds.
 */
package com.ixrivik.android.service

import com.ixrivik.android.wrapper.FirebaseAnalyticsWrapper
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Throws if Koin was started without an Android context, and the params holder is ignored.
 */
val FirebaseAnalyticsWrapperDefinition = { scope: Scope, params: ParametersHolder ->
    FirebaseAnalyticsWrapper(scope.androidContext())
}
