/*
 * Koin definition that wraps the Android context of the resolving scope in a Res instance.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.Res
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ResDefinition : Function2<Scope, ParametersHolder, Res> {

    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): Res {

        // Koin's androidContext() throws when Koin was started without a context.
        return Res(context = scope.androidContext())
    }
}
