/*
 * Builds an IxrivikContactResetTimer for Koin and wires in a TelephonyManagerWrapper taken from
 * the same scope rather than an Android context.
 */
package com.ixrivik.android.service

import com.ixrivik.android.timer.IxrivikContactResetTimer
import com.ixrivik.android.util.systemservicewrappers.TelephonyManagerWrapper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin definition for IxrivikContactResetTimer; TelephonyManagerWrapper must be registered in this
 * scope or resolution fails.
 */
internal object IxrivikContactResetTimerDefinition : Function2<Scope, ParametersHolder, IxrivikContactResetTimer> {

    /**
     * The wrapper is looked up on each invoke, so the timer gets whatever instance the scope
     * supplies at that moment.
     */
    override fun invoke(
            scope: Scope,
            definitionParameters: ParametersHolder
    ): IxrivikContactResetTimer {

        // A lookup failure throws out of invoke, and no timer is created.
        return IxrivikContactResetTimer(
                telephonyManagerWrapper = scope.get<TelephonyManagerWrapper>()
        )
    }
}
