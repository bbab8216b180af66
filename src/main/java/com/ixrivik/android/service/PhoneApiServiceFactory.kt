/*
 * Koin definition object that wraps the scope's IPhoneApiService in a new PhoneApiService.
 */
package com.ixrivik.android.service

import com.ixrivik.android.server.api.IPhoneApiService
import com.ixrivik.android.server.service.PhoneApiService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PhoneApiServiceFactory : (Scope, ParametersHolder) -> PhoneApiService {
  /**
   * Parameters passed at injection are not used.
   */
  override fun invoke(it: Scope, holder: ParametersHolder): PhoneApiService = PhoneApiService(it.get<IPhoneApiService>())
}
