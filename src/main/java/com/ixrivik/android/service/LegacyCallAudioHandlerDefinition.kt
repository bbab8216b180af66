package com.ixrivik.android.service

import com.ixrivik.android.dialer.LegacyCallAudioHandler
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin definition for LegacyCallAudioHandler, built from the Android context in the same way as
 * CallAudioHandler.
 */
internal object LegacyCallAudioHandlerDefinition : Function2<Scope, ParametersHolder, LegacyCallAudioHandler> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): LegacyCallAudioHandler {

        return LegacyCallAudioHandler(context = scope.androidContext())
    }
}
