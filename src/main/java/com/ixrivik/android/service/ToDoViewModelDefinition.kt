package com.ixrivik.android.service

import com.ixrivik.android.viewmodel.ToDoViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Both arguments come from the scope; ParametersHolder values are ignored here.
 */
internal val toDoViewModelDefinition: Scope.(ParametersHolder) -> ToDoViewModel = {
  ToDoViewModel(get(), get())
}
