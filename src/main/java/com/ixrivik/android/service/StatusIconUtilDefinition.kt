/*
 * Koin definition that creates a StatusIconUtil from the Android context held by the resolving
 * scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.display.StatusIconUtil
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object StatusIconUtilDefinition : Function2<Scope, ParametersHolder, StatusIconUtil> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): StatusIconUtil {

        // Koin's androidContext() throws when Koin was started without an Android context, so no
        // StatusIconUtil is built.
        return StatusIconUtil(
                context = scope.androidContext()
        )
    }
}
