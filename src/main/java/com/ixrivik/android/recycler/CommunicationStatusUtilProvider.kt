/*
 * Fetches a CommunicationStatusUtil from Koin anew each time it is invoked, so callers always get
 * what the chosen scope currently provides.
 */
package com.ixrivik.android.recycler

import com.ixrivik.android.util.communication.CommunicationStatusUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class CommunicationStatusUtilProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> CommunicationStatusUtil {
    override fun invoke(): CommunicationStatusUtil {
        // A component that owns a scope resolves from it. Otherwise the root scope of its Koin
        // instance is used.
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(CommunicationStatusUtil::class, qualifier, parameters)
    }
}
