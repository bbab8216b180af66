/*
 * Koin definition object that builds an AddressableApiService around the IAddressableApiService
 * resolved from the requesting scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.server.api.IAddressableApiService
import com.ixrivik.android.server.service.AddressableApiService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AddressableApiServiceFactory : (Scope, ParametersHolder) -> AddressableApiService {
  /**
   * The parameters holder is never read, so parameters passed at injection have no effect.
   */
  override fun invoke(it: Scope, holder: ParametersHolder): AddressableApiService = AddressableApiService(it.get<IAddressableApiService>())
}
