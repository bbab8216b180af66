/*
 * Koin definition that produces a VibrationController bound to the Android context available
 * through the given scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.media.VibrationController
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object VibrationControllerDefinition : Function2<Scope, ParametersHolder, VibrationController> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): VibrationController {

        // Each invocation builds a new controller, and resolution fails if Koin holds no Android
        // context.
        return VibrationController(context = scope.androidContext())

    }
}
