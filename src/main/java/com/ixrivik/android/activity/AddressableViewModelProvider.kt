/*
 * Resolves an AddressableViewModel for the given owner, qualifier and parameters each time it is
 * invoked, through Koin's view-model lookup, so that it can be handed out as a plain function.
 */
package com.ixrivik.android.activity

import androidx.lifecycle.ViewModelStoreOwner
import com.ixrivik.android.viewmodel.AddressableViewModel
import org.koin.androidx.viewmodel.ext.android.getLazyViewModelForClass
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class AddressableViewModelProvider(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> AddressableViewModel {
    /**
     * The Lazy is built and read at once, so resolution happens on every call and any error in the
     * Koin definition surfaces here.
     */
    override fun invoke(): AddressableViewModel = getLazyViewModelForClass(
        AddressableViewModel::class, owner, qualifier = qualifier, parameters = parameters
    ).value

}
