/*
 * Koin definition that creates a CallAudioHandler bound to the Android context of the resolving
 * scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.dialer.CallAudioHandler
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CallAudioHandlerDefinition : Function2<Scope, ParametersHolder, CallAudioHandler> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): CallAudioHandler {

        // Koin's androidContext() throws when Koin was started without an Android context, so
        // resolution fails here in that case.
        return CallAudioHandler(context = scope.androidContext())
    }
}
