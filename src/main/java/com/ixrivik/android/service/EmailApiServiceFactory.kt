/*
 * Koin definition object that builds an EmailApiService on top of the IEmailApiService resolved
 * from the scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.server.api.IEmailApiService
import com.ixrivik.android.server.service.EmailApiService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EmailApiServiceFactory : (Scope, ParametersHolder) -> EmailApiService {
  /**
   * The holder argument is unused.
   */
  override fun invoke(it: Scope, holder: ParametersHolder): EmailApiService = EmailApiService(it.get<IEmailApiService>())
}
