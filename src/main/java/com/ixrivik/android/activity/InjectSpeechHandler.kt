/*
 * Delivers a SpeechHandler from Koin on demand, preferring the component's own scope when one
 * exists.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.util.SpeechHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [SpeechHandler] from the component's own scope, or from the root scope
 */
internal class InjectSpeechHandler(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> SpeechHandler {
    /**
     * Without a KoinScopeComponent the lookup goes to the root scope. Each call resolves again, so
     * whether the same handler comes back is decided by its Koin definition.
     */
    override fun invoke(): SpeechHandler = ((component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope)
        .get(SpeechHandler::class, qualifier, parameters)
}
