/*
 * Koin definition object that creates a CommunicationApiService from the ICommunicationApiService
 * found in the requesting scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.server.api.ICommunicationApiService
import com.ixrivik.android.server.service.CommunicationApiService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CommunicationApiServiceFactory : (Scope, ParametersHolder) -> CommunicationApiService {
  /**
   * Koin fails this resolution if no ICommunicationApiService definition is reachable from the
   * scope.
   */
  override fun invoke(it: Scope, holder: ParametersHolder): CommunicationApiService = CommunicationApiService(it.get<ICommunicationApiService>())
}
