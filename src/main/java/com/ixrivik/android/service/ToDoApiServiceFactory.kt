package com.ixrivik.android.service

import com.ixrivik.android.server.api.IToDoApiService
import com.ixrivik.android.server.service.ToDoApiService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ToDoApiServiceFactory : (Scope, ParametersHolder) -> ToDoApiService {
  /**
   * Injection parameters have no effect here.
   */
  override fun invoke(it: Scope, holder: ParametersHolder): ToDoApiService = ToDoApiService(it.get<IToDoApiService>())
}
