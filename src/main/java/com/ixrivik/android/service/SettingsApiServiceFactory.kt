/*
 * Koin definition object that builds a SettingsApiService around the ISettingsApiService resolved
 * from the requesting scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.server.api.ISettingsApiService
import com.ixrivik.android.server.service.SettingsApiService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SettingsApiServiceFactory : (Scope, ParametersHolder) -> SettingsApiService {
  /**
   * The parameters holder is ignored.
   */
  override fun invoke(it: Scope, holder: ParametersHolder): SettingsApiService = SettingsApiService(it.get<ISettingsApiService>())
}
