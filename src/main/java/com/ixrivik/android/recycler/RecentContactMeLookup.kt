/*
 * Returns Me through a function object, doing a new Koin lookup each time it is invoked, with the
 * stored qualifier and parameters.
 */
package com.ixrivik.android.recycler

import com.ixrivik.android.util.data.Me
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves [Me] from the component's own scope, or from the root scope otherwise.
@Suppress("ktlint")
class RecentContactMeLookup(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> Me {
    override fun invoke(): Me {
        val scope = thisInject.run { (thisInject as? KoinScopeComponent)?.scope ?: getKoin().scopeRegistry.rootScope }
        // Fails inside Koin when no Me definition fits the qualifier; a null parameters lambda
        // supplies no parameters.
        return scope.get(Me::class, qualifier, parameters)
    }
}
