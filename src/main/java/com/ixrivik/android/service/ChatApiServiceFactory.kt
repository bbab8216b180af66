/*
 * Koin definition object that wraps the IChatApiService resolved from the requesting scope in a
 * new ChatApiService.
 */
package com.ixrivik.android.service

import com.ixrivik.android.server.api.IChatApiService
import com.ixrivik.android.server.service.ChatApiService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ChatApiServiceFactory : (Scope, ParametersHolder) -> ChatApiService {
  /**
   * Parameters passed at injection are ignored.
   */
  override fun invoke(it: Scope, holder: ParametersHolder): ChatApiService = ChatApiService(it.get<IChatApiService>())
}
