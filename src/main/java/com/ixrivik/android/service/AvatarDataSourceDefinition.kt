/*
 * Koin definition that builds an AvatarDataSource from the Android context Koin holds.
 */
package com.ixrivik.android.service

import com.ixrivik.android.avatar.AvatarDataSource
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Throws if Koin was started without an Android context; params is ignored.
 */
val AvatarDataSourceDefinition = { scope: Scope, params: ParametersHolder ->
    AvatarDataSource(scope.androidContext())
}
