/*
 * Works out where the app's log and temporary files live and keeps the log file under a size cap.
 * Each path getter chooses the public Downloads directory when Flags.isChromeBook is set, and the
 * app-specific external files directory otherwise. normalizeLogFileSize counts how many leading
 * lines fall within the excess over the cap and passes that count to truncateLogFile.
 * truncateLogFile copies the kept lines to a sibling ".tmp" file, deletes the original and renames
 * the copy into its place.
 */
package com.ixrivik.android.util.storage

import android.content.Context
import android.os.Environment
import com.bosphere.filelogger.FL
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.logging.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.InputStreamReader
import java.io.LineNumberReader

object LogFile {
    private const val TEMP_FILE_SUFFIX = ".tmp"
    private const val TAG = "LogFile"
    /**
     * Any line that survives truncation is cut to this many characters.
     */
    const val MAX_LINE_LENGTH = 25000
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    private const val MAX_FILE_SIZE_BYTES = 2L * 1024 * 1024 // 2Mb max file size

    fun getLogFile(context: Context): File {
        return if (Flags.isChromeBook)
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/ixrivik/ixrivik_log.txt")
        else
            File("" + context.getExternalFilesDir(null) + "/ixrivik/ixrivik_log.txt")
    }
    fun getTempFile(context: Context, ext: String): File {
        return if (Flags.isChromeBook)
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/ixrivik/ixrivik_temp.$ext")
        else {
            File("" + context.getExternalFilesDir(null) + "/ixrivik/ixrivik_temp.$ext")
        }
    }

    /**
     * path is appended directly to the base directory, so it needs a leading "/" to become a
     * subpath.
     */
    fun getFileByPath(context: Context, path: String): File {
        return if (Flags.isChromeBook)
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + path)
        else
            File("" + context.getExternalFilesDir(null) + path)
    }

    fun getExternalPath(context: Context): File{
        return if (Flags.isChromeBook)
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + SubDir.APP_DIRECTORY_EXTERNAL)
        else
            File("" + context.getExternalFilesDir(null) + SubDir.APP_DIRECTORY_EXTERNAL)
    }

    /**
     * The return type is nullable because getExternalFilesDir can return null.
     */
    fun getLogDir(context: Context): File? {
        return if (Flags.isChromeBook) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        } else {
            context.getExternalFilesDir(null)
        }
    }

    /**
     * Exposes this as a static method to Java callers.
     */
    @JvmStatic
    fun cleanAllLogFile(context: Context) {
        try {
            val fileLog = getLogFile(context)
            // Deletes only the main log file and leaves any temp files in place.
            if (fileLog.exists()) fileLog.delete()
        } catch (exception: Exception) {
            FL.e(TAG, "Error trying to remove part of the log", exception.message)
        }
    }

    // drops the oldest lines so that the log file keeps roughly its last 2Mb
    fun normalizeLogFileSize(context: Context) {
        val logFile = getLogFile(context)
        // A missing file or one at or under the cap is left alone.
        if (logFile.exists() && logFile.length() > MAX_FILE_SIZE_BYTES) {
            try {
                val linesToDelete = FileInputStream(logFile).use {
                    InputStreamReader(it).use {
                        BufferedReader(it).use {
                            LineNumberReader(it).use {
                                // skipping counts the lines that lie beyond the size limit
                                it.skip(logFile.length() - MAX_FILE_SIZE_BYTES)
                                it.lineNumber
                            }
                        }
                    }
                }
                Log.i(TAG, "normalizeLogFileSize()::Original log file size is ${logFile.length()} bytes, delete lines = $linesToDelete")
                truncateLogFile(logFile, deleteLines = linesToDelete)
            } catch (e: Exception) {
                FL.e(TAG, "normalizeLogFileSize()::Failed: ${e.message}")
            }
        }
    }

    private fun truncateLogFile(logFile: File, deleteFrom: Int = 0, deleteLines: Int) {
        // The temp file sits in the same directory as the log, for example ixrivik_log.txt.tmp.
        val tmpLogFile = File(logFile.absolutePath + TEMP_FILE_SUFFIX)
        FileReader(logFile).use {
            BufferedReader(it).use { reader ->
                FileWriter(tmpLogFile).use {
                    var i = 0
                    reader.forEachLine { line ->
                        if (i < deleteFrom || i >= deleteFrom + deleteLines) {
                            // Every kept line is written with "\n", including a final line that
                            // had no terminator.
                            it.write(line.take(MAX_LINE_LENGTH) + "\n")
                        }
                        ++i
                    }
                }
            }
        }
        // "clear" original file
        val result = logFile.delete()
        Log.i(TAG, "truncateLogFile()::Original log file [${logFile.absolutePath}] deleted = $result")
        // The rename runs only after the original is gone. If the delete fails, the original stays
        // at its full size.
        if (result) {
            // rename temp file into original
            val rn = tmpLogFile.renameTo(logFile)
            Log.i(TAG, "truncateLogFile()::Temp log file [${tmpLogFile.absolutePath}] renamed = $rn")
        } else {
            // original file not deleted - delete unused temp file
            val td = tmpLogFile.delete()
            Log.i(TAG, "truncateLogFile()::Temp log file [${tmpLogFile.absolutePath}] deleted = $td")
        }
    }
}
