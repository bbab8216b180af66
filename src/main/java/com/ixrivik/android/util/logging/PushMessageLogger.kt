/*
 * Records incoming push messages to a private file and trims that record to recent entries. Each
 * received message becomes an Info carrying its sent and received times, and the message is
 * logged. For server pushes, a delivery delay is reported to analytics. Each Info is then written
 * to the file with Java serialization. Entries are appended one object at a time, so the file
 * holds a single stream header followed by records in arrival order. Later reads and the trimming
 * in deleteOldLogs rely on that order.
 */
package com.ixrivik.android.util.logging

import android.content.Context
import android.os.Bundle

import com.google.firebase.messaging.RemoteMessage
import com.ixrivik.android.enums.IxrivikPushEvent
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.storage.IxrivikStorage
import com.ixrivik.restclient.util.DateFormatter
import com.ixrivik.restclient.util.Finally
import com.ixrivik.restclient.util.IxrivikApiDateConverter

import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.io.Serializable
import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PushMessageLogger(private val context: Context) : KoinComponent {

    private val TAG = Log.getTag(PushMessageLogger::class.java, Log.Cat.STORAGE, Log.Cat.PUSH)
    private val PUSH_TAG = Log.getTag(PushMessageLogger::class.java, Log.Cat.PUSH)
    private val EXCEPTION_HANDLER: ExceptionHandler = ExceptionHandler(TAG)

    /**
     * Only this file name is read and written; the previous versioned name is only ever deleted.
     */
    private val FILE_NAME = "PushMessageLogs_v5"

    val serialVersionUID = 201808161L

    val ixrivikStorage: IxrivikStorage by inject()
    val ixrivikAnalytics: IxrivikAnalytics by inject()

    /**
     * Builds a new list on every access by deserializing the whole file. A missing file yields an
     * empty list. A class mismatch deletes the file so later reads do not fail the same way, and
     * any other error is reported with whatever entries were read before it.
     */
    val allPushMessageLogs: MutableList<Info>

        get() {
            val allInfo = ArrayList<Info>()
            val durationLogger = DurationLogger(false)
            durationLogger.start()

            var oin: ObjectInputStream? = null
            try {
                oin = ObjectInputStream(context.openFileInput(FILE_NAME))
                // Fills allInfo in place, so entries read before an error are still returned.
                readAllLogs(oin, allInfo)
            } catch (ex: FileNotFoundException) {
                // File not found, just continue
            } catch (ex: InvalidClassException) {
                EXCEPTION_HANDLER.logAndReport("Remove all push log history due to conflicting data", ex)

                // Prevent this from happening again
                deleteAllPushLogs()
            } catch (ex: Exception) {
                EXCEPTION_HANDLER.logAndReport(ex)
            } finally {
                Finally.close(oin)
                Log.v(TAG, "getAllPushMessageLogs duration: " + durationLogger.end())
            }

            return allInfo
        }

    private val logsFile: File
        get() = getLogsFile(FILE_NAME)

    private fun getLogsFile(fileName: String): File {
        return File(context.filesDir, fileName)
    }

    /**
     * Handles a push from the app's own server. The delay reported to analytics is the one
     * measured from the server's dispatch time. If that cannot be computed, it falls back to
     * sent-to-received time. The message is saved to the log either way.
     */
    fun onReceivedIxrivikPush(remoteMessage: RemoteMessage, eventType: IxrivikPushEvent, bundle: Bundle): Info {
        val info = onMessageReceived(remoteMessage)

        info.ixrivikPushEvent = eventType
        Log.i(PUSH_TAG, "Ixrivik push message of type " + eventType)
        ContentLogger.logBundle(PUSH_TAG, bundle)

        // Delay between sending and receiving the push
        var pushDelay: Long = info.pushDelayInMillis

        var pushDelayFromDispatch: Long = pushDelay
        // Any failure here is caught, such as a missing or unparseable dispatch time in the
        // bundle. pushDelayFromDispatch then keeps the sent-to-received value.
        try {
            // Prefer the delay since the server dispatched the push
            pushDelayFromDispatch = getDelaySinceDispatch(bundle)
        } catch (ex: Exception) {
            Log.d(TAG, "Error getting dispatch delay from date: $ex")
        }
        ixrivikAnalytics.logPushMessageDelay(pushDelayFromDispatch)

        saveLog(info)

        return info
    }

    /**
     * Returns milliseconds from the bundle's dispatch time to now. For example, a dispatch at
     * 10:00:00.000 read at 10:00:02.500 gives 2500.
     */
    private fun getDelaySinceDispatch(data: Bundle): Long {
        val dispatchTimeString = data.getString("dispatchTime")
        val dispatchTimeCal = IxrivikApiDateConverter.getCalendarFromIxrivikApiDateTimeString(dispatchTimeString)
        val benchMark = System.currentTimeMillis()
        return benchMark - dispatchTimeCal.timeInMillis
    }

    /**
     * Handles a push from another source. No delay is reported, but the notification body is
     * stored so it is kept in the saved log.
     */
    fun onReceivedOtherPushEvent(remoteMessage: RemoteMessage, eventType: IxrivikPushEvent,
                                 notification: RemoteMessage.Notification): Info {
        val info = onMessageReceived(remoteMessage)

        info.ixrivikPushEvent = eventType
        info.body = notification.body
        Log.i(PUSH_TAG, "Not a push message from the Ixrivik server, but from another source")
        Log.d(PUSH_TAG, "Received message: " + info.body)

        saveLog(info)

        return info
    }

    private fun onMessageReceived(remoteMessage: RemoteMessage): Info {
        // A missing message id is stored as an empty string so Info always has a non-null id.
        val messageId = remoteMessage.messageId ?: ""

        // Take the time
        val info = Info(messageId, remoteMessage.sentTime)

        logOnMessageReceived(remoteMessage, info)

        return info
    }

    private fun logOnMessageReceived(remoteMessage: RemoteMessage, info: Info) {
        Log.v(PUSH_TAG, "onMessageReceived(fromId = " + remoteMessage.from + " - messageId = " + info.messageId + ")")
        Log.v(PUSH_TAG, "Sent at " + info.readablePushSentTimeString + " - "
                + "Received at " + info.readablePushReceivedTimeString)
    }

    /**
     * ObjectInputStream signals the end of the data only by throwing EOFException, so the loop
     * ends there. Any other read or cast error propagates to the getter's handlers.
     */
    private fun readAllLogs(oin: ObjectInputStream, allInfo: MutableList<Info>) {
        while (true) {
            try {
                val info = oin.readObject() as Info
                allInfo.add(info)
            } catch (ex: EOFException) {
                // End of file reached, don't bother
                return
            }

        }
    }

    fun saveLog(info: Info) {
        val pmis = ArrayList<Info>()
        pmis.add(info)
        saveLogs(pmis)
    }

    /**
     * The first record written to a fresh file goes through a normal stream, which writes the
     * serialization header. Once the file exists, further records go through the appending stream.
     * This keeps one header at the start, which lets a single ObjectInputStream read the whole
     * file back.
     */
    private fun saveLogs(infoList: List<Info>) {
        var append = false
        var oos: ObjectOutputStream? = null
        var aoos: ObjectOutputStream? = null

        try {
            append = logsFileExists()
            for (info in infoList) {
                if (!append) {
                    oos = ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE))
                    oos!!.writeObject(info)
                    oos!!.flush()

                    // After the first write the file exists, so the remaining entries in infoList
                    // take the append branch.
                    append = logsFileExists()
                } else {
                    if (aoos == null) {
                        aoos = AppendingObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_APPEND))
                    }
                    aoos!!.writeObject(info)
                    aoos!!.flush()
                }
            }
        } catch (ex: Exception) {
            EXCEPTION_HANDLER.logAndReport(ex)
        } finally {
            Finally.close(oos)
            Finally.close(aoos)
        }


    }

    private fun logsFileExists(): Boolean {
        return logsFile.exists()
    }

    /**
     * Rewrites the log only when it has more than 10 entries and some of them fall outside the
     * retention window. For example, with 12 entries of which 9 are within seven days, the file is
     * deleted and those 9 are saved again. The first of the 9 then starts a new stream with its
     * header.
     */
    fun deleteOldLogs() {
        // Remove a previous version of push logs
        deleteAllPushLogFilesWithOldVersion()

        val dl = DurationLogger(false)
        dl.start()

        val allInfo = allPushMessageLogs

        val totalCount = allInfo.size

        // If there aren't many logs, don't bother removing old ones
        if (totalCount > 10) {

            val remainingInfo = getInfoToRetain(allInfo)

            val remainingCount = remainingInfo.size

            if (remainingCount < totalCount) {
                deleteAllPushLogs()
                saveLogs(remainingInfo)
                val deleted = totalCount - remainingCount
                Log.i(TAG, "Deleted $deleted logs")
                Log.i(TAG, "Saved $remainingCount logs")
            } else {
                Log.d(TAG, "No old pushmessages to delete")
            }

        } else {
            Log.v(TAG, "Don't take effort to delete $totalCount logs")
        }

        Log.d(TAG, "Old push logs deleted. Total duration: " + dl.end())
    }

    fun deleteAllPushLogs() {
        ixrivikStorage.deleteRecursive(logsFile)
        Log.v(TAG, "Deleted all push logs")
    }

    fun deleteAllPushLogFilesWithOldVersion() {
        ixrivikStorage.deleteRecursive(getLogsFile("PushMessageLogs_v4"))
        Log.v(TAG, "Deleted all push logs with old version")
    }

    /**
     * Reverses the list it is given in place, so the caller's list order changes. Entries are
     * scanned newest first, and the scan stops at the first one older than seven days. This relies
     * on the file being in arrival order. An entry without a received time counts as now and is
     * kept.
     */
    private fun getInfoToRetain(allInfo: List<Info>): List<Info> {
        val infoToRetain = ArrayList<Info>()

        // Reverse the info list, so the last log entry is at the top
        Collections.reverse(allInfo)

        // Take the cutoff date
        val weekAgo = System.currentTimeMillis()
        val weekInMillis = TimeUnit.DAYS.toMillis(7)
        // For example, if the current time is 1,000,000,000 ms, the threshold is 1,000,000,000 −
        // 604,800,000 = 395,200,000 ms.
        val removalThreshold = weekAgo - weekInMillis

        // The most recent logs are first
        for (info in allInfo) {
            val pushTime = info.pushReceivedTime ?: System.currentTimeMillis()
            if (pushTime >= removalThreshold) {
                infoToRetain.add(info)
            } else {
                break
            }
        }

        // Reverse the info list again, so it's the original sorting
        Collections.reverse(infoToRetain)

        return infoToRetain
    }

    /**
     * Used when a record is appended to an existing stream.
     */
    inner class AppendingObjectOutputStream : ObjectOutputStream {

        constructor(out: OutputStream) : super(out) {}

        /**
         * Replaces the header that ObjectOutputStream writes on construction with a reset marker.
         * A second header in the middle of the file would make the single reading stream fail,
         * while a reset marker is accepted.
         */
        override fun writeStreamHeader() {
            reset()
        }

    }

    /**
     * A serialized log record. Its received time is set once when it is constructed. Deserializing
     * does not run the constructor, so records read from the file keep their original times.
     */
    class Info(val messageId: String, val pushSentTime: Long?) : Serializable {

        val pushReceivedTime: Long?

        var ixrivikPushEvent: IxrivikPushEvent? = null

        var body: String? = null

        init {
            pushReceivedTime = System.currentTimeMillis()
        }

        val readablePushSentTimeString: String
            get() = DateFormatter.format(Date(pushSentTime!!), "yyyy-MM-dd HH:mm:ss")

        val readablePushReceivedTimeString: String
            get() = DateFormatter.format(Date(pushReceivedTime!!), "yyyy-MM-dd HH:mm:ss")

        /**
         * Sent-to-received time in milliseconds, computed from the receiving device's clock and
         * the message's sent time. For example, sent 1,000 and received 1,750 gives 750.
         */
        val pushDelayInMillis: Long
            get() = pushReceivedTime!! - pushSentTime!!

        override fun toString(): String {
            return "Info{" +
                    "messageId=" + messageId +
                    ", pushSentTime=" + pushSentTime +
                    ", pushReceivedTime=" + pushReceivedTime +
                    ", ixrivikPushEvent=" + ixrivikPushEvent +
                    ", body=" + body +
                    '}'.toString()
        }
    }

}
