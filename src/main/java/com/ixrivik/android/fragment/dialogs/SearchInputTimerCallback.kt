/*
 * When the timer fires, starts the composer's addressable search against the given bottom sheet.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.View
import com.ixrivik.android.timer.CallbackTimer

class SearchInputTimerCallback(val bottomSheet: View) : CallbackTimer.TimerCallback {
    override fun timerCallback() {
        DialogFullScreenEmailComposer.startSearchAddressables(bottomSheet)
    }
}
