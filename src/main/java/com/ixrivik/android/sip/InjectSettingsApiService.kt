/*
 * Provides a lazy Koin lookup of the SettingsApiService binding, resolved in the component's scope
 * when it is a scope component and in the root scope otherwise.
 */
package com.ixrivik.android.sip

import com.ixrivik.android.server.service.SettingsApiService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

inline fun <reified T : Any> KoinComponent.injectSettingsApiService(
    qualifier: Qualifier? = null,
    noinline parameters: (() -> ParametersHolder)? = null
): Lazy<T> {
    // Nothing is fetched until first read; the key is always SettingsApiService's class, so T must
    // match that binding.
    return lazy {
        (if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope)
            .get<T>(SettingsApiService::class, qualifier, parameters)
    }
}
