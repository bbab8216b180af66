package com.ixrivik.android.activity

import io.reactivex.rxjava3.functions.Action

// Completion of the settings update needs no handling
internal object ProperSettingsDone : Action {
    /**
     * Intentionally empty so the subscription completes without side effects.
     */
    override fun run() {
    }
}
