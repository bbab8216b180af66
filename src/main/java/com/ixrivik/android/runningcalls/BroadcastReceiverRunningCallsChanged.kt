/*
 * Listens for running-call broadcasts on behalf of an activity and hands each one to
 * DialogRunningCall. The enum names double as intent action strings: they are registered in the
 * filter and mapped back on receipt.
 */
package com.ixrivik.android.runningcalls

import android.content.IntentFilter
import android.os.Bundle
import com.ixrivik.android.activity.BaseActivity
import com.ixrivik.android.broadcastreceivers.BaseBroadcastReceiver
import com.ixrivik.android.fragment.dialogs.DialogRunningCall
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.communication.RunningCallsMonitor
import com.ixrivik.restclient.model.Caller
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BroadcastReceiverRunningCallsChanged(private val activity: BaseActivity) : BaseBroadcastReceiver(activity), KoinComponent {

    private val runningCallsMonitor: RunningCallsMonitor by inject()

    /**
     * Each constant's name is the exact action string, so adding a constant registers it
     * automatically but also needs a branch in handleOnReceive.
     */
    enum class Action {
        RUNNING_CALLS_CHANGED,
        RUNNING_CALLS_ENDED
    }

    override fun addActions(intentFilter: IntentFilter) {
        for (a in Action.values())
            intentFilter.addAction(a.name)
    }

    override fun handleOnReceive(action: String, bundle: Bundle) {
        // valueOf throws for names outside the enum, so this relies on the filter delivering only
        // these actions.
        when (Action.valueOf(action)) {
            Action.RUNNING_CALLS_CHANGED -> {
                // The sender must put a serializable List of Caller under Flags.RUNNING_CALLERS,
                // because the cast is unchecked.
                val runningCallers = bundle.getSerializable(Flags.RUNNING_CALLERS) as List<Caller>
                DialogRunningCall.onRunningCallsChanged(runningCallsMonitor, runningCallers, activity)
            }
            Action.RUNNING_CALLS_ENDED -> DialogRunningCall.onRunningCallsEnded(activity)
        }
    }
}
