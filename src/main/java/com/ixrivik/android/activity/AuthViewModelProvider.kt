/*
 * Exposes the owner's AuthViewModel as a plain no-argument function that callers can run whenever
 * they need the model.
 */
package com.ixrivik.android.activity

import androidx.lifecycle.ViewModelStoreOwner
import com.ixrivik.android.viewmodel.AuthViewModel
import org.koin.androidx.viewmodel.ext.android.getLazyViewModelForClass
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Provides the [AuthViewModel] of the given owner
 */
internal class AuthViewModelProvider(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> AuthViewModel {
    /**
     * Forces Koin's lazy delegate through value right away, so every call makes a new Lazy, while
     * the owner's ViewModelStore normally returns the same instance for as long as it lives.
     */
    override fun invoke(): AuthViewModel = getLazyViewModelForClass(AuthViewModel::class, owner, qualifier = qualifier, parameters = parameters).value
}
