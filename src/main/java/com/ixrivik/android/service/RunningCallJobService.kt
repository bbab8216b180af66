/*
 * Tracks the phone's call state from a job-intent service. Each work item reads the current call
 * state: offhook or ringing starts a running-calls monitor, and idle cancels it. The monitor
 * answers through a callback that is installed before it runs. That callback either shows a
 * notification and sends an in-package RUNNING_CALLS_CHANGED broadcast carrying the callers, or
 * removes the notification and broadcasts RUNNING_CALLS_ENDED. When the monitor reports that it
 * was cancelled, the service stops itself. Destroying the service also clears the notification and
 * sends the ended broadcast. Dependencies are injected lazily through Koin.
 */
package com.ixrivik.android.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import androidx.core.app.SafeJobIntentService
import com.bosphere.filelogger.FL
import com.ixrivik.android.runningcalls.BroadcastReceiverRunningCallsChanged.Action
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.IxrivikNotifications
import com.ixrivik.android.util.communication.RunningCallsMonitor
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.systemservicewrappers.TelephonyManagerWrapper
import com.ixrivik.restclient.model.Caller
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Running call job service. Made RunningCallJobService into a service through JobIntentService.
 *
 * @constructor Create empty Running call job service
 */
class RunningCallJobService : SafeJobIntentService(), KoinComponent {

    val ixrivikNotifications: IxrivikNotifications by inject()
    val telephonyManagerWrapper: TelephonyManagerWrapper by inject()
    val runningCallsMonitor: RunningCallsMonitor by inject()

    private val TAG: String = Log.getTag(RunningCallJobService::class.java.simpleName, Log.Cat.PHONE)
    /**
     * Passed to enqueueWork, and JobIntentService expects every piece of work for this class to
     * use this same id.
     */
    private val JOB_ID = 2

    /**
     * Start running Android service.
     */
    override fun onCreate() {
        super.onCreate()
        FL.d(TAG, "Start running service.")
    }

    /**
     * On handle work.
     *
     * @param intent
     */
    override fun onHandleWork(intent: Intent) {
        // The intent's contents are never read, so each work item only re-checks the current call
        // state.
        monitorRunningCallsBasedOnCallState()
    }

    /**
     * On destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Clears the views on every destroy. When the stop came through stopService, the
        // notification removal and the ended broadcast therefore happen twice.
        removeRunningCallViews()
    }

    /**
     * Start running calls monitor or cancel the monitor based on Android call state (Telephony manager call state).
     */
    private fun monitorRunningCallsBasedOnCallState() {
        FL.d("Ixrivik", "running monitorRunningCallsBasedOnCallState")
        // Any state other than these three falls through and does nothing.
        when (telephonyManagerWrapper.getCallState()) {
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                FL.d(TAG, "running CALL_STATE_OFFHOOK")
                startRunningCallsMonitor()
            }
            TelephonyManager.CALL_STATE_RINGING -> {
                FL.d(TAG, "running CALL_STATE_RINGING")
                startRunningCallsMonitor()
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                FL.d(TAG, "running CALL_STATE_IDLE")
                cancelRunningCallsMonitor()
            }
        }
    }

    /**
     * Start running calls monitor and show running notification (or change it).
     */
    private fun startRunningCallsMonitor() {
        // Set before run() so that results from this run reach this service. Each call replaces
        // whatever callback was set before.
        runningCallsMonitor.runningCallMonitorCallback = object: RunningCallsMonitor.RunningCallMonitorCallback {
            override fun canCallThrough(callers: List<Caller>) {
                FL.d("Ixrivik", "running canCallThrough")
                showRunningCallViews(callers)
            }

            override fun cannotCallThrough() {
                FL.d("Ixrivik", "running cannotCallThrough")
                removeRunningCallViews()
            }

            override fun onMonitorCancelled() {
                FL.d("Ixrivik", "running onMonitorCancelled")
                stopService()
            }
        }
        // The string template is evaluated eagerly, so run() is executed while the log message is
        // built and its return value is what gets logged.
        Log.v(TAG, "running startRunningCallsMonitor: ${runningCallsMonitor.run()}")
    }

    private fun cancelRunningCallsMonitor() {
        // The service does not stop here; it stops only when the callback's onMonitorCancelled
        // calls stopService.
        runningCallsMonitor.cancelMonitor()
    }

    fun stopService() {
        removeRunningCallViews()
        this.stopSelf()
    }

    private fun showRunningCallViews(callers: List<Caller>) {
        FL.d("Ixrivik", "running showRunningCallViews")
        ixrivikNotifications.showRunningCallNotification(this, callers)
        broadcastRunningCallsChanged(callers)
    }

    private fun removeRunningCallViews() {
        ixrivikNotifications.removeRunningCallsNotification()
        broadcastRunningCallsEnded()
    }

    private fun broadcastRunningCallsEnded() {
        val intent = Intent()
        intent.action = Action.RUNNING_CALLS_ENDED.name
        // Restricts delivery to receivers inside this app.
        intent.setPackage(this.packageName)
        this.sendBroadcast(intent)
    }

    private fun broadcastRunningCallsChanged(runningCallers: List<Caller>) {
        val intent = Intent()
        intent.action = Action.RUNNING_CALLS_CHANGED.name
        addRunningCallers(intent, runningCallers)
        intent.setPackage(this.packageName)
        this.sendBroadcast(intent)
    }

    private fun addRunningCallers(intent: Intent, runningCallers: List<Caller>) {
        // Copied into an ArrayList because putSerializable needs a Serializable type, which the
        // List interface is not. The Caller elements are serialized along with the list.
        val extraValues = ArrayList(runningCallers)
        val extras = Bundle()
        extras.putSerializable(Flags.RUNNING_CALLERS, extraValues)
        intent.putExtras(extras)
    }

    /**
     * Same broadcast as the private overload, but it is sent through the given context instead of
     * the service.
     */
    fun broadcastRunningCallsEnded(context: Context) {
        val intent = Intent()
        intent.action = Action.RUNNING_CALLS_ENDED.name
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    /**
     * Enqueues an empty intent under JOB_ID; the work only triggers a call-state check in
     * onHandleWork.
     */
    fun startJob(context: Context) {
        FL.i(TAG, "running startJob")
        enqueueWork(
                context,
                RunningCallJobService::class.java,
                JOB_ID,
                Intent(context, RunningCallJobService::class.java)
        )
    }

    fun cancelJob() {
        FL.d(TAG, "running cancelJob")
        // Removes only the notification; the monitor keeps running and no ended broadcast is sent.
        ixrivikNotifications.removeRunningCallsNotification()
    }
}
