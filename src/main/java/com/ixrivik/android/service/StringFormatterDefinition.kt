/*
 * Koin definition that builds a StringFormatter around the Android context obtained from the
 * resolving scope.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.conversion.StringFormatter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object StringFormatterDefinition : Function2<Scope, ParametersHolder, StringFormatter> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): StringFormatter {

        // A new formatter is built on each invocation, and this fails if Koin holds no Android
        // context.
        return StringFormatter(
                context = scope.androidContext()
        )
    }
}
