/*
 * Function that defers resolving the ChatHandler from Koin until it is invoked, using the given
 * qualifier and parameters.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.util.communication.ChatHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ChatHandlerGetter(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?
) : Function0<ChatHandler> {
    override fun invoke(): ChatHandler {
        // A scoped component resolves from its own scope; otherwise the lookup goes to the root
        // scope of the component's Koin instance.
        return if (thisInject is KoinScopeComponent)
            thisInject.scope.get(ChatHandler::class, qualifier, parameters)
        else
            thisInject.getKoin().scopeRegistry.rootScope.get<ChatHandler>(
                ChatHandler::class,
                qualifier,
                parameters
            )
    }
}
