/*
 * Koin definition that creates a DisplayUtil from the Android context of the resolving scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.display.DisplayUtil
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DisplayUtilDefinition : Function2<Scope, ParametersHolder, DisplayUtil> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): DisplayUtil {

        // Koin's androidContext() throws when Koin has no registered Android context, which aborts
        // this construction.
        return DisplayUtil(
                context = scope.androidContext()
        )
    }
}
