/*
 * Polls the server for the running calls every five seconds on a Timer and reports through
 * RunningCallMonitorCallback whether enough calls remain to call through. The monitor stops itself
 * once the minimum polling time has passed and either the phone is idle or the last counted calls
 * fell below the threshold. Activity is tracked both in a process-wide volatile flag and in a
 * shared-preferences boolean, set by run and cleared by cancelMonitor, so cancelMonitor must run
 * before another monitor can start. transfer is separate: it asks the server to transfer calls,
 * then shows a snackbar and ends the running-call job, or shows an error dialog.
 */
package com.ixrivik.android.util.communication

import android.content.Context
import android.preference.PreferenceManager
import android.view.View
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.PhoneApiService
import com.ixrivik.android.service.RunningCallJobService
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.systemservicewrappers.TelephonyManagerWrapper
import com.ixrivik.android.view.snackbar.Snackbar
import com.ixrivik.restclient.model.Caller
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import java.util.Timer
import java.util.TimerTask
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/*
    This class monitors running calls on the ixrivik server, and returns the result via callbacks
 */
class RunningCallsMonitor(private val context: Context) : KoinComponent {

    val me: Me by inject()
    val telephonyManagerWrapper: TelephonyManagerWrapper by inject()
    val capabilityPrefs: CapabilityPrefs by inject()
    internal val TAG = Log.getTag(RunningCallsMonitor::class.java.simpleName, Log.Cat.PHONE)
    val runningCallJobService: RunningCallJobService by inject()
    val ixrivikAnalytics: IxrivikAnalytics by inject()
    val phoneApiService: PhoneApiService by inject()

    /**
     * Collects the subscriptions of every poll and every transfer request made by this instance.
     */
    protected val compositeDisposable = CompositeDisposable()

    private val PREFS_RUNNING_CALLS_ACTIVE = "PREFS_RUNNING_CALLS_ACTIVE"
    /**
     * Period between polls; the first poll fires at once because the timer is scheduled with zero
     * delay.
     */
    private val RUNNING_CALLS_POLLING_INTERVAL = 5000;   //milliseconds

    companion object {
        // A stored flag left from an earlier process that ended mid-monitor is not trusted.
        @Volatile
        private var activeInThisProcess = false
    }
    /**
     * Created anew by each accepted run and cancelled and purged by cancelMonitor.
     */
    private var timer: Timer? = null

    /**
     * A poll may stop the monitor only after this much time; with polls about 5000 ms apart, the
     * first tick that can stop it is the one near 25000 ms.
     */
    val MINIMUM_POLLING_TIME = 21000L //milliseconds
    /**
     * Milliseconds since run was accepted, rewritten at the start of each tick on the timer
     * thread.
     */
    internal var runningTime: Long = 0
    var runningCallMonitorCallback: RunningCallMonitorCallback? = null

    /**
     * A list of two or more callers allows call-through; one caller or none does not.
     */
    val MINIMUM_RUNNING_CALLS_FOR_CALL_THROUGH = 2

    /**
     * canCallThrough and cannotCallThrough arrive on the main thread; onMonitorCancelled runs on
     * whichever thread calls cancelMonitor, which is the timer thread when the monitor stops
     * itself.
     */
    interface RunningCallMonitorCallback {
        fun onMonitorCancelled()

        fun cannotCallThrough()

        fun canCallThrough(callers: List<Caller>)
    }

    /*
    This starts monitoring until the minimum polling time is exceeded, and the remaining number of running calls are < MINIMUM_RUNNING_CALLS_FOR_CALL_THROUGH.
    We need to overcome the fact that the call is not ended immediately so we need a minimum polling time to avoid calling through abruptly during the
    first poll interval.

     */
    fun run(): Boolean {

        // A single monitor at a time: returns false without scheduling when a monitor of this
        // process is already active.
        if (isRunningCallsMonitorActive()) {
            return false
        }

        // Start time taken once; every tick derives runningTime from it.
        val currentTimeMillis = System.currentTimeMillis()
        FL.d(TAG, "start RunningCallsMonitor")
        // The flag is set before the timer is scheduled, so a second run is rejected from this
        // point on.
        setRunningCallsActive(true)
        timer = Timer()
        timer!!.scheduleAtFixedRate(object : TimerTask() {
            // Caller count from the last successful poll, starting at 0, written on the main
            // thread and read by the next tick. If no poll has succeeded once the minimum time is
            // over, the 0 is below the threshold and the monitor stops.
            private var previousNumberOfRunningCalls: Int = 0

            override fun run() {
                runningTime = System.currentTimeMillis() - currentTimeMillis
                val phoneIdle = telephonyManagerWrapper.isPhoneIdle()


                FL.d(TAG, "running calls running for $runningTime millis")

                // Example: at about 25 s with a last count of 1, the monitor stops even while the
                // phone is busy; with a count of 3 and a busy phone it keeps polling.
                if (runningTime > MINIMUM_POLLING_TIME && (phoneIdle || !isMinimumNumberOfRunningCallsForCallThrough(
                        previousNumberOfRunningCalls
                    ))
                ) {
                    FL.d(
                        TAG,
                        "cancel at previousNumberOfRunningCalls = $previousNumberOfRunningCalls and isPhoneIdle = $phoneIdle"
                    )

                    // Stops the timer and skips this tick's poll.
                    cancelMonitor()
                    return
                }

                // The new endpoint's list is used as it comes; the legacy list gets the user's own
                // entry removed inside canCallThrough.
                if (capabilityPrefs.useNewMeCallsApi) {
                    Log.i(TAG, "running calls NEW!!!")
                    compositeDisposable.add(
                        phoneApiService.getCallsInfo()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ callers ->
                                previousNumberOfRunningCalls = callers.size

                                Log.d(
                                    TAG,
                                    "running calls: $previousNumberOfRunningCalls",
                                    Log.Cat.API
                                )
                                // canCallThrough works on a copy, so the list handed to the
                                // callback still holds every caller returned by the server.
                                if (canCallThrough(callers.toMutableList())) {
                                    runningCallMonitorCallback?.canCallThrough(callers)
                                    FL.d(TAG, "running calls: CAN")
                                } else {
                                    runningCallMonitorCallback?.cannotCallThrough()
                                    FL.d(TAG, "running calls: CANNOT")
                                }
                            }, { e: Throwable ->
                                FL.d(
                                    TAG,
                                    "running calls onError CANNOT:" + e.asRetrofitException().toString()
                                )
                                // A failed poll reports cannotCallThrough and leaves
                                // previousNumberOfRunningCalls unchanged.
                                runningCallMonitorCallback?.cannotCallThrough()
                            })
                    )
                } else {
                    Log.i(TAG, "running calls LEGACY!!!")
                    compositeDisposable.add(
                        phoneApiService.getCallsInfoLegacy()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ callers ->
                                previousNumberOfRunningCalls = callers.size

                                Log.d(
                                    TAG,
                                    "running calls: $previousNumberOfRunningCalls",
                                    Log.Cat.API
                                )
                                if (canCallThrough(callers.toMutableList())) {
                                    runningCallMonitorCallback?.canCallThrough(callers)
                                    FL.d(TAG, "running calls: CAN")
                                } else {
                                    runningCallMonitorCallback?.cannotCallThrough()
                                    FL.d(TAG, "running calls: CANNOT")
                                }
                            }, { e: Throwable ->
                                FL.d(
                                    TAG,
                                    "running calls onError CANNOT:" + e.asRetrofitException().toString()
                                )
                                runningCallMonitorCallback?.cannotCallThrough()
                            })
                    )
                }
            }

            private fun isMinimumNumberOfRunningCallsForCallThrough(numberOfRunningCalls: Int): Boolean {
                return numberOfRunningCalls >= MINIMUM_RUNNING_CALLS_FOR_CALL_THROUGH
            }

            // On the legacy endpoint the user's own entry is dropped before the threshold check;
            // for example, 2 callers including the user leave 1, so call-through is refused.
            internal fun canCallThrough(callers: MutableList<Caller>): Boolean {
                if (!capabilityPrefs.useNewMeCallsApi) {
                    removeSelfFromRunningCalls(callers)
                }
                return isMinimumNumberOfRunningCallsForCallThrough(callers.size)
            }

            // Removes at most one entry, the first that Me.isMe matches.
            private fun removeSelfFromRunningCalls(callers: MutableList<Caller>) {
                FL.d(TAG, "running calls removeSelfFromRunningCalls")

                for (caller in callers) {
                    if (me.isMe(caller.remoteAddressable)) {

                        FL.d(TAG, "running calls includes me")
                        callers.remove(caller)
                        // Leaving the loop right after the removal keeps the for-loop from
                        // iterating a list that changed under it, which would throw
                        // ConcurrentModificationException.
                        break
                    }
                }
            }
        }, 0, RUNNING_CALLS_POLLING_INTERVAL.toLong())

        return true
    }

    /**
     * With no timer it still clears both flags and notifies the callback.
     */
    fun cancelMonitor() {
        timer?.let {
            it.cancel()
            it.purge()
            FL.d(TAG, "RunningCallsMonitor cancelled")
        }
        setRunningCallsActive(false)
        runningCallMonitorCallback?.onMonitorCancelled()
    }

    fun transfer(context: Context, messageListener: MessageListener, view: View?) {
        ixrivikAnalytics.logEvent(AnalyticsEvent.PHONE_CALL_TRANSFER)

        // The optional view serves as a progress indicator and is hidden again on both success and
        // error.
        view?.visibility = View.VISIBLE

        compositeDisposable.add(
            phoneApiService.transfer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Action {
                        view?.visibility = View.GONE

                        Snackbar().make(
                            context,
                            messageListener,
                            R.string.calls_transferred,
                            -1
                        ).show()
                        // After a successful transfer, listeners are told the running calls ended
                        // and the running-call job is cancelled.
                        runningCallJobService.broadcastRunningCallsEnded(context)
                        runningCallJobService.cancelJob()

                    },
                    Consumer<Throwable> { throwable ->
                        view?.visibility = View.GONE
                        // Error code 10203 with the exact message "only one line found" gives the
                        // one-line-active text; any other payload message is appended to the
                        // generic text; a non-Retrofit error or a missing payload or message keeps
                        // the generic text.
                        var errorMessage = context.getString(R.string.calls_not_transferred)
                        if (throwable is RetrofitException) {
                            throwable.asRetrofitException().errorPayload?.let {
                                it.message?.let {
                                    if (throwable.asRetrofitException().errorPayload?.errorCode == 10203
                                        && it.contentEquals("only one line found")
                                    ) {
                                        errorMessage = context.getString(R.string.error_one_line_active)
                                    } else {
                                        errorMessage = context.getString(R.string.calls_not_transferred) + ":\n" + it
                                    }
                                }
                            }
                        }

                        messageListener.showRetrofitErrorDialog(
                            throwable.asRetrofitException(),
                            errorMessage
                        )
                    }
                )
        )
    }


    fun isRunningCallsMonitorActive(): Boolean {
        // Both flags must be true: after a process restart the static flag is false, so a
        // preference left true by the earlier process alone does not block run.
        return activeInThisProcess && PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(PREFS_RUNNING_CALLS_ACTIVE, false)
    }

    /**
     * Updates the in-memory flag right away; apply writes the preference asynchronously.
     */
    fun setRunningCallsActive(isRunningCallsActive: Boolean) {
        activeInThisProcess = isRunningCallsActive
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putBoolean(PREFS_RUNNING_CALLS_ACTIVE, isRunningCallsActive)
        editor.apply()
    }
}
