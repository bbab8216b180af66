/*
 * Koin definition that builds a new Animation on every call, leaving scope and params unused.
 */
package com.ixrivik.android.service

import com.ixrivik.android.util.display.Animation
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val AnimationDefinition = { scope: Scope, params: ParametersHolder ->
    Animation()
}
