/*
 * A WorkManager worker that, when the capability preferences select the SIP call strategy, turns
 * GSM calling off and refreshes the SIP registration about an hour after it is scheduled, falling
 * back to a full re-registration if the refresh fails. scheduleJob cancels all work under the
 * shared tag before enqueuing a new one-time request, so a new schedule replaces pending ones. The
 * request is one-time: doWork enqueues a follow-up only when it finds a call active or a login in
 * progress.
 */
package com.ixrivik.android.service

import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build

import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.bosphere.filelogger.FL
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.sip.SIPLoginHandler
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.model.CallStrategy

import java.util.concurrent.TimeUnit

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class KeepAliveService(val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams), KoinComponent {

    val capabilityPrefs: CapabilityPrefs by inject()
    val prefs: IxrivikPreferences by inject()

    companion object {
        // 60 * 60 = 3600 seconds, used as the initial delay of each request.
        const val KEEP_ALIVE_DELAY_SEC = 60 * 60 //hourly
        // Tag shared by scheduleJob and stopJob to find and cancel the pending request.
        private const val JOB_ID = "KeepAlive"

        private val TAG = Log.getTag(KeepAliveService::class.java.simpleName, Log.Cat.PHONE)

        fun scheduleJob() {
            stopJob()
            FL.d(TAG, "scheduleJob()::")
            val keepAliveWorkRequest: WorkRequest =
                OneTimeWorkRequestBuilder<KeepAliveService>()
                    .setInitialDelay(KEEP_ALIVE_DELAY_SEC.toLong(), TimeUnit.SECONDS)
                    .addTag(JOB_ID)
                    .build()
            // The cast holds because the builder above creates a OneTimeWorkRequest.
            WorkManager.getInstance().beginWith(keepAliveWorkRequest as OneTimeWorkRequest).enqueue()
        }

        fun stopJob() {
            FL.d(TAG, "stopJob()::")
            WorkManager.getInstance().cancelAllWorkByTag(JOB_ID)
        }
    }

    override fun doWork(): Result {
        FL.d(TAG, "doWork()::")

        val sipEnabled = capabilityPrefs.callStrategy == CallStrategy.SIP
        if (sipEnabled) {
            //Turn GSM calling off.
            prefs.isGSMCall = false
        }

        if (sipEnabled) {
            val handler: SIPLoginHandler = object : SIPLoginHandler {
                override fun onLoginSuccess(message: String) {
                    FL.d(TAG, "doWork()::onLoginSuccess()::$message")
                }

                override fun onLoginFailure(errorMessage: String) {
                    FL.d(TAG, "doWork()::onLoginFailure()::$errorMessage")
                }
            }

            // appStandbyBucket exists only from API 28; the bucket is only logged and does not
            // change what the worker does.
            if (Build.VERSION.SDK_INT >= 28) {
                val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                val bucket = usm.appStandbyBucket
                FL.d(TAG, "doWork()::App standby Bucket is: $bucket")
            }

            // When no SIP manager exists yet, one is re-created from this worker's context before
            // the refresh.
            if (SIPManager.instance == null) {
                SIPManager.reInitSIP(context, false)
                // The service is created after reInitSIP returns: wait for it (at most 10 s).
                for (i in 1..100) if (SIPManager.instance == null) Thread.sleep(100)
            }

            val manager = SIPManager.instance

            // If the manager is still null after the wait, nothing is refreshed and the worker
            // still reports success.
            if (manager != null) {
                val activeCall = manager.inActiveCall()
                val loginInProgress = Flags.isLoginInProgress.get()

                // Refreshing is skipped during an active call or a running login, since either
                // would be disturbed by a registration change.
                if (!activeCall && !loginInProgress) {
                    // refreshSIPRegistration returning false triggers the re-registration path;
                    // the handler passed in only logs the outcome.
                    if (!manager.refreshSIPRegistration()) {
                        FL.d(TAG, "doWork()::Refresh failed, re-registering")
                        manager.tryToReRegisterBecauseRefreshFailed(context, handler)
                    } else {
                        FL.d(TAG, "doWork()::Refresh succeeded")
                    }
                } else {
                    FL.d(TAG, "doWork()::Re-scheduling (Login in progress or active call)")
                    // Instead of refreshing now, another request is enqueued for an hour later.
                    scheduleJob()
                }
            }
        }
        // Success is returned on every path, including when SIP is not the call strategy, so
        // WorkManager never retries this work.
        return Result.success()
    }

}
