package com.ixrivik.android.service

import com.ixrivik.android.server.retrofit.RetrofitFactory

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import retrofit2.Retrofit

/** DI wrapper for obtaining a bare [Retrofit] from a [RetrofitFactory]. */
internal object RetrofitProvider : Function2<Scope, ParametersHolder, Retrofit> {
  /**
   * Returns the factory's current retrofit property on every resolve, since this is registered as
   * a factory, not a single.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): Retrofit =
    scope.get<RetrofitFactory>().retrofit
}
