package com.ixrivik.android.activity

import androidx.lifecycle.ViewModelStoreOwner
import com.ixrivik.android.viewmodel.ToDoViewModel
import org.koin.androidx.viewmodel.ext.android.getLazyViewModelForClass
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class ToDoViewModelProvider(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ToDoViewModel  {
    /**
     * Reading value right away forces resolution on each call, with instance lifetime tied to the
     * owner's ViewModelStore.
     */
    override fun invoke(): ToDoViewModel = getLazyViewModelForClass(
        ToDoViewModel::class, owner, qualifier = qualifier, parameters = parameters
    ).value

}
