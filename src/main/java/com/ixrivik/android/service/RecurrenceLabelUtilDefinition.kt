/*
 * Koin definition that builds a new RecurrenceLabelUtil on every call, leaving scope and params
 * unused.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.display.RecurrenceLabelUtil
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val RecurrenceLabelUtilDefinition = { scope: Scope, params: ParametersHolder ->
    RecurrenceLabelUtil()
}
