/*
 * Runs as a background WorkManager job that reports a message as delivered to the server. doWork
 * holds a partial wake lock while it reads the "id" input and subscribes to
 * CommunicationApiService.putDelivered. The lock is released in the success or error callback,
 * right away when no id was given, or in the catch block. Success is returned right after
 * subscribing, not after the server answers, so the result shows only whether the request was
 * started.
 */
package com.ixrivik.android.pushmessages

import android.content.Context
import android.os.PowerManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.bosphere.filelogger.FL
import com.ixrivik.android.server.service.CommunicationApiService
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PutDeliveredWorker(var context: Context, workerParams: WorkerParameters): CoroutineWorker(context, workerParams), KoinComponent {

    val communicationApiService by inject<CommunicationApiService>()
    protected val compositeDisposable: CompositeDisposable = CompositeDisposable()

    override suspend fun doWork(): Result {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "Ixrivik::WakeLockChatTag"
        )
        wakeLock.acquire()
        try {
            FL.d("PutDeliveredWorker","handleIncomingCall doWork: ENTERED")
            val id = inputData.getString("id")
            // With no id there is nothing to report, so the lock is released and the job still
            // counts as successful.
            if (id != null) {
                // The wake lock is released once the server call completes
                compositeDisposable.add(
                    communicationApiService.putDelivered(id)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            FL.i("TAG", "DELIVERED!" )
                            wakeLock.release()
                        }) { error ->
                            FL.i("TAG", "DELIVERED FAILED! " + error.message )
                            wakeLock.release()
                        }
                )
            } else {
                wakeLock.release()
            }
            return Result.success()
        } catch (ex: Exception) {
            wakeLock.release()
            return Result.failure()
        }
    }

}
