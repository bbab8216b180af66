/*
 * Runs as a JobIntentService: it stores the current time in the default shared preferences, then
 * has the injected push-message logger and storage helper delete their old files. onCreate reads
 * the previously stored time before onHandleWork overwrites it, so each run logs the gap since the
 * prior run. startJob enqueues this work under a fixed job id.
 */
package com.ixrivik.android.service

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager

import androidx.core.app.JobIntentService

import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.logging.PushMessageLogger
import com.ixrivik.android.util.storage.IxrivikStorage

import java.util.concurrent.TimeUnit

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Clears the local log files and storage files.
 */
class ClearDataJobService : JobIntentService(), KoinComponent {
    /**
     * Koin supplies the injected helpers lazily on first use, which happens in onHandleWork.
     */
    val ixrivikStorage: IxrivikStorage by inject()
    val pushMessageLogger: PushMessageLogger by inject()

    private val TAG = Log.getTag(ClearDataJobService::class.java.simpleName, Log.Cat.STORAGE)
    private val PREFS_LOGGING_TIME_CLEAR_DATA = "PREFS_LOGGING_TIME_CLEAR_DATA"
    private val JOB_ID = 3

    /**
     * Returns 0 when no time has ever been stored (the default of 0), otherwise the elapsed
     * milliseconds truncated to whole minutes, e.g. 150000 ms gives 2.
     */
    fun getTimeSincePreviousJobInMinutes(): Long {
        val previousPushLogTime = PreferenceManager.getDefaultSharedPreferences(this).getLong(PREFS_LOGGING_TIME_CLEAR_DATA, 0)
        var deltaT = 0L
        if (previousPushLogTime != 0L) {
            deltaT = System.currentTimeMillis() - previousPushLogTime
        }
        return TimeUnit.MILLISECONDS.toMinutes(deltaT)
    }

    override fun onCreate() {
        super.onCreate()

        // Logged before onHandleWork writes the new time, so the value is the gap to the previous
        // run, not to this one.
        val msg = "ClearDataJobService Start clearing storage. Time since previous job = ${getTimeSincePreviousJobInMinutes()} minutes"
        Log.d(TAG, msg)
    }


    override fun onHandleWork(intent: Intent) {
        Log.d(TAG, "ClearDataJobService onHandleWork")
        // onHandleWork already runs on the service's worker thread; the job counts as done, and
        // its wake lock is released, only when this returns, after the deletions.

        // Remember when the job was run last.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putLong(PREFS_LOGGING_TIME_CLEAR_DATA, System.currentTimeMillis())
        editor.apply()

        // Run jobs.
        pushMessageLogger.deleteOldLogs()
        ixrivikStorage.deleteOldFiles()
    }

    fun startJob(context: Context) {
        Log.v(TAG, "ClearDataJobService startJob")
        val intent = Intent(context, ClearDataJobService::class.java)
        // JobIntentService expects the same job id on every enqueue for this service class, hence
        // the constant JOB_ID.
        enqueueWork(context, ClearDataJobService::class.java, JOB_ID, intent)
    }

}
