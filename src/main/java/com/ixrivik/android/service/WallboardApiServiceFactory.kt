/*
 * Koin definition object that wraps the IWallboardApiService resolved from the requesting scope in
 * a WallboardApiService.
 */
package com.ixrivik.android.service

import com.ixrivik.android.server.api.IWallboardApiService
import com.ixrivik.android.server.service.WallboardApiService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WallboardApiServiceFactory : (Scope, ParametersHolder) -> WallboardApiService {
  /**
   * The holder argument is never read.
   */
  override fun invoke(it: Scope, holder: ParametersHolder): WallboardApiService = WallboardApiService(it.get<IWallboardApiService>())
}
