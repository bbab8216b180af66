/*
 * Koin definition that creates a VolumeController from the Android context held by the resolving
 * scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.media.VolumeController
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object VolumeControllerDefinition : Function2<Scope, ParametersHolder, VolumeController> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): VolumeController {

        // Koin's androidContext() throws when Koin was started without an Android context, so no
        // controller is returned.
        return VolumeController(
                context = scope.androidContext()
        )
    }
}
