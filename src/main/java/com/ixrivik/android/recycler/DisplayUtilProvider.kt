package com.ixrivik.android.recycler

import com.ixrivik.android.util.display.DisplayUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves a DisplayUtil through Koin on each invocation, with no caching. The scope comes from
 * the component itself when it is a KoinScopeComponent, otherwise from the Koin root scope.
 */
class DisplayUtilProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> DisplayUtil {
    override fun invoke(): DisplayUtil {
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        // The qualifier and parameters may be null and are forwarded as given.
        return scope.get(DisplayUtil::class, qualifier, parameters)
    }
}
