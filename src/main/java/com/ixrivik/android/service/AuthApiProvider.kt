/*
 * Builds the auth API client from whichever Retrofit the scope resolves when the binding is first
 * requested.
 */
package com.ixrivik.android.service

import com.ixrivik.android.server.api.IAuthApiService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import retrofit2.Retrofit

/**
 * DI provider for [IAuthApiService].
 */
internal object AuthApiProvider : Function2<Scope, ParametersHolder, IAuthApiService> {
  /**
   * Resolution fails here if no Retrofit binding is registered in the scope.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): IAuthApiService =
    scope.get<Retrofit>().create(IAuthApiService::class.java)
}
