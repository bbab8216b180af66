/*
 * Koin definition object that creates a FavouritesApiService from the IFavouritesApiService
 * resolved in the requesting scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.server.api.IFavouritesApiService
import com.ixrivik.android.server.service.FavouritesApiService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FavouritesApiServiceFactory : (Scope, ParametersHolder) -> FavouritesApiService {
  /**
   * Injection parameters are ignored, so every call depends only on the scope.
   */
  override fun invoke(it: Scope, holder: ParametersHolder): FavouritesApiService = FavouritesApiService(it.get<IFavouritesApiService>())
}
