/*
 * Function that resolves the AddressableViewModel for a given store owner through Koin, passing
 * along an optional qualifier and parameter supplier.
 */
package com.ixrivik.android.fragment

import androidx.lifecycle.ViewModelStoreOwner
import com.ixrivik.android.viewmodel.AddressableViewModel
import org.koin.androidx.viewmodel.ext.android.getLazyViewModelForClass
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AddressableViewModelProvider(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?
) : Function0<AddressableViewModel> {
    override fun invoke(): AddressableViewModel {
        // A new lazy holder is built on each call and read at once, so the lookup happens at
        // invoke time.
        return getLazyViewModelForClass(AddressableViewModel::class, owner, qualifier = qualifier, parameters = parameters).value
    }
}
