/*
 * Exposes the owner's SettingsViewModel as a function that can be run whenever the model is
 * needed.
 */
package com.ixrivik.android.activity

import androidx.lifecycle.ViewModelStoreOwner
import com.ixrivik.android.viewmodel.SettingsViewModel
import org.koin.androidx.viewmodel.ext.android.getLazyViewModelForClass
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Provides the [SettingsViewModel] of the given owner
 */
internal class SettingsViewModelProvider(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> SettingsViewModel {
    /**
     * Calling value immediately turns Koin's lazy into an eager fetch on each invocation; the
     * owner's ViewModelStore normally keeps one instance, so repeated calls share it while the
     * owner lives.
     */
    override fun invoke(): SettingsViewModel = getLazyViewModelForClass(SettingsViewModel::class, owner, qualifier = qualifier, parameters = parameters).value
}
