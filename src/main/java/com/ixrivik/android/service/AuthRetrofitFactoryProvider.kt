package com.ixrivik.android.service

import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.retrofit.RetrofitFactory

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** DI wrapper for the construction of a [RetrofitFactory] from the scope's [IxrivikPreferences]. */
internal object AuthRetrofitFactoryProvider : Function2<Scope, ParametersHolder, RetrofitFactory> {
  /**
   * The factory takes IxrivikPreferences from the scope, so that binding must be registered before
   * the first RetrofitFactory is resolved.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): RetrofitFactory =
    RetrofitFactory(scope.get())
}
