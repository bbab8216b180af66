package com.ixrivik.android.service

import android.content.Context

import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.repository.AuthRepo
import com.ixrivik.android.util.VersionUtil
import com.ixrivik.android.util.IxrivikNotifications

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Provides an [AuthRepo] instance with all required dependencies.
 */
internal object AuthRepoProvider : Function2<Scope, ParametersHolder, AuthRepo> {
  /**
   * Each argument is resolved from the scope at creation, so Context, the three preference and
   * utility bindings and IxrivikNotifications must all be registered, or resolution fails when
   * AuthRepo is first requested.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): AuthRepo =
    AuthRepo(
      scope.get<Context>(),
      scope.get<IxrivikPreferences>(),
      scope.get<VersionPrefs>(),
      scope.get<VersionUtil>(),
      scope.get<CapabilityPrefs>(),
      scope.get<IxrivikNotifications>(),
    )
}
