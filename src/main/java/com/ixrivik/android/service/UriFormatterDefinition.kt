/*
 * Koin definition that creates a UriFormatter from the Android context of the resolving scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.conversion.UriFormatter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object UriFormatterDefinition : Function2<Scope, ParametersHolder, UriFormatter> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): UriFormatter {

        // Koin's androidContext() throws when Koin was started without an Android context, so this
        // construction fails.
        return UriFormatter(
                context = scope.androidContext()
        )
    }
}
