/*
 * Supplies a SettingsViewModel as a plain function object, so callers get it by invoking it with
 * the store owner, qualifier and parameters fixed at construction.
 */
package com.ixrivik.android.fragment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import com.ixrivik.android.viewmodel.SettingsViewModel
import org.koin.androidx.viewmodel.ext.android.getLazyViewModelForClass
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class SettingsViewModelProvider(
        private val owner: ViewModelStoreOwner,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?) : () -> ViewModel {

    /**
     * Takes the lazy's value straight away, so the view model is fetched when invoke is called,
     * not at some later first use.
     */
    override fun invoke(): ViewModel =
            getLazyViewModelForClass(SettingsViewModel::class, owner, qualifier = qualifier, parameters = parameters).value
}
