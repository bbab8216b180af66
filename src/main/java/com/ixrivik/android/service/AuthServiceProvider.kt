/*
 * Supplies AuthApiService by wrapping the IAuthApiService resolved from the same scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.server.api.IAuthApiService
import com.ixrivik.android.server.service.AuthApiService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AuthServiceProvider : Function2<Scope, ParametersHolder, AuthApiService> {
  /**
   * Needs an IAuthApiService binding, and resolution fails when the scope lacks one.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): AuthApiService =
    AuthApiService(scope.get<IAuthApiService>())
}
