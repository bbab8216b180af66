/*
 * Supplies an AuthViewModel as a plain function object, so callers can get it by invoking it with
 * the store owner, qualifier and parameters fixed at construction.
 */
package com.ixrivik.android.fragment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import com.ixrivik.android.viewmodel.AuthViewModel
import org.koin.androidx.viewmodel.ext.android.getLazyViewModelForClass
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class AuthViewModelProvider(
        private val owner: ViewModelStoreOwner,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?) : () -> ViewModel {

    /**
     * Takes the lazy's value at once, so each invoke resolves the view model immediately instead
     * of deferring it.
     */
    override fun invoke(): ViewModel =
            getLazyViewModelForClass(AuthViewModel::class, owner, qualifier = qualifier, parameters = parameters).value
}
