/*
 * Subclasses extend this class instead of JobIntentService. Only the dequeue step differs;
 * enqueueing and the rest of the job lifecycle are inherited unchanged.
 */
package androidx.core.app;

import android.util.Log;

/**
 * A {@link JobIntentService} that survives the SecurityException JobParameters.dequeueWork() can
 * throw ("Caller no longer running") once the system has stopped the job: the work queue is then
 * taken as empty instead of the process crashing. It stands in androidx.core.app to override the
 * package-private dequeueWork().
 */
public abstract class SafeJobIntentService extends JobIntentService {

    private static final String TAG = "SafeJobIntentService";

    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            // Only SecurityException is caught here; any other exception from the base dequeue
            // still propagates to the caller.
            Log.w(TAG, "dequeueWork()::Job no longer running: " + e.getMessage());
            return null;
        }
    }
}
