package com.ixrivik.android.util.storage

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.enums.PermissionInfo
import com.ixrivik.android.fragment.dialogs.DialogShowNeedPermission
import com.ixrivik.android.util.PermissionRequester
import com.ixrivik.android.util.conversion.BitmapConverter
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.util.Finally
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * This class is for / or should be for all Storage related stuff.
 * If you want to write or read from storage you should have a look in this class.
 */
class IxrivikStorage(private val context: Context) : KoinComponent {
    private val TAG = Log.getTag(IxrivikStorage::class.java, Log.Cat.STORAGE)
    private val EXCEPTION_HANDLER = ExceptionHandler(TAG)

    /**
     * This dude is needed by other dudes to request a permission.
     *
     */
    val permissionRequester: PermissionRequester by inject()

    val INTERNAL_STORAGE_FILE_PATH: File
    val EXTERNAL_STORAGE_FILE_PATH: File

    init {
        INTERNAL_STORAGE_FILE_PATH = File(context.filesDir.path + SubDir.APP_DIRECTORY_INTERNAL)
        EXTERNAL_STORAGE_FILE_PATH = LogFile.getExternalPath(context)
    }

    val ALWAYS_DELETE = -1

    fun isExternalStorageWritable(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }

    fun isExternalStorageReadable(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state || Environment.MEDIA_MOUNTED_READ_ONLY == state
    }

    /**
     * Deletes the stored attachments and temporary files.
     */
    fun clearUserOrServerSpecificStorage() {
        deleteDirectory(SubDir.ATTACHMENTS)
        deleteDirectory(SubDir.TEMP)
    }

    /**
     * Deletes all old files.
     */
    fun deleteOldFiles() {
        var deleteBeforeDate = System.currentTimeMillis()
        // Attachments older than seven days are removed, e.g. now minus 604,800,000 ms.
        deleteBeforeDate -= TimeUnit.DAYS.toMillis(7L)
        deleteRecursive(SubDir.ATTACHMENTS.fullStorageFilePath, deleteBeforeDate, false)

        // clear the temp folder
        deleteBeforeDate = System.currentTimeMillis()
        // Temp files expire much sooner: anything not modified within the last hour (3,600,000
        // ms).
        deleteBeforeDate -= TimeUnit.HOURS.toMillis(1L)
        deleteRecursive(SubDir.TEMP.fullStorageFilePath, deleteBeforeDate, false)

        Log.d(TAG, "Old files deleted")
    }

    fun deleteDirectory(subDir: SubDir) {
        deleteRecursive(subDir.fullStorageFilePath)
    }

    fun deleteRecursive(file: File) {
        deleteRecursive(file, ALWAYS_DELETE.toLong(), true)
    }

    /**
     * Deletes a folder or file and all subfolders too.
     *
     * @param fileOrDirectory The file or folder which should be deleted.
     */
    private fun deleteRecursive(fileOrDirectory: File, deleteBeforeDate: Long, deleteRootDir: Boolean) {
        if (fileOrDirectory.isDirectory) {
            // listFiles() returns null on an I/O error or missing permission; the empty array
            // makes that a no-op instead of a crash.
            for (child in fileOrDirectory.listFiles() ?: arrayOf()) {
                deleteRecursive(child, deleteBeforeDate, true)
            }
        }

        // keep the root folder unless it should be deleted too
        if(fileOrDirectory.isDirectory && !deleteRootDir) {
            return
        }

        // ALWAYS_DELETE (-1) bypasses the age check; any other value deletes only entries last
        // modified strictly before it. A directory that still has children after the loop fails to
        // delete and stays.
        if (deleteBeforeDate == ALWAYS_DELETE.toLong() || fileOrDirectory.lastModified() < deleteBeforeDate) {
            fileOrDirectory.delete()
        }
    }

    fun getIxrivikFileContents(ixrivikFile: IxrivikFile): String {
        if (ixrivikFile.isSaved) {
            val file = ixrivikFile.file
            // The length is truncated to Int, so the buffer only fits files under 2 GB.
            val size = file.length().toInt()
            val bytes = ByteArray(size)
            try {
                val buf = BufferedInputStream(FileInputStream(file))
                // A single read call may return fewer bytes than requested; the rest of the buffer
                // then stays zero.
                buf.read(bytes, 0, bytes.size)
                buf.close()
                return IxrivikFile.getContentsB64String(bytes)
            } catch (e1: FileNotFoundException) {
                e1.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        // Unsaved files, and any read failure, give an empty string rather than an exception.
        return ""
    }

    fun save(ixrivikFile: IxrivikFile, activity: FragmentActivity, callback: SaveFileCallback) {

        // Internal files go straight to saving, with no media check and no permission request.
        if (ixrivikFile.isInternalFile) {
            save(ixrivikFile, callback)
            return
        }

        // Fails early when external storage is not mounted read-write, before asking for any
        // permission.
        if (!isExternalStorageWritable()) {
            callback.onFileSavedError()
            return
        }

        val permissionInfo = PermissionInfo.EXTERNAL_STORAGE
        permissionRequester.requestPermissionsAndCallbackIfAllGranted(
                activity,
                object : PermissionRequester.PermissionRequestListener {
                    override fun allPermissionsGranted() {
                        save(ixrivikFile, callback)
                    }

                    // Both denial paths show the same explanation dialog, and the callback is
                    // never invoked in either.
                    override fun notAllPermissionsGranted() {
                        showNeedPermissionDialog()
                    }

                    override fun anyPermissionDeniedAndDoNotAskAgain() {
                        showNeedPermissionDialog()
                    }

                    private fun showNeedPermissionDialog() {
                        DialogShowNeedPermission.newInstance(context, permissionInfo).show(activity)
                    }
                },
                permissionInfo)
    }

    /**
     * Saves a file to the file system.
     *
     * Create the directory for the File if necessary before saving it.
     *
     * @param ixrivikFile The file which should be saved.
     */
    fun save(ixrivikFile: IxrivikFile, callback: SaveFileCallback) {
        val isDirReady = createDir(ixrivikFile.fullFilePath)

        if (isDirReady) {
            val file = ixrivikFile.file
            // An existing file is kept as is and reported as saved; contents are never
            // overwritten.
            if (!file.exists()) {
                saveIxrivikFile(file, ixrivikFile.contents, ixrivikFile.mimeType)
            }

            // Success is judged by existence; a failed write removes the file, so it is not
            // counted as saved.
            if (file.exists()) {
                callback.onFileSaved(ixrivikFile)
                return
            }
        }
        callback.onFileSavedError()
    }

    /**
     * Tries to create dir and returns true if dir already exists or if
     * mkdirs already created the folder.
     */
    private fun createDir(dir: File): Boolean {
        // A path that exists as a regular file also counts as ready.
        var ready = dir.exists()

        if (!ready) {
            ready = dir.mkdirs()
        }

        return ready
    }

    /**
     * Writes the contents to the file; images are re-encoded through a bitmap.
     */
    private fun saveIxrivikFile(file: File, contents: ByteArray, mimeType: MimeType) {
        var fos: FileOutputStream? = null
        var written = false
        try {
            fos = FileOutputStream(file)

            // Images are decoded and recompressed at quality 100 instead of written byte for byte.
            if (mimeType.isImage()) {
                saveImage(fos, contents, mimeType)
            } else {
                fos.write(contents)
            }
            fos.flush()
            written = true
        } catch (e: IOException) {
            // Write errors are logged and reported; the incomplete file is removed, so the caller
            // finds out through the existence check in save.
            EXCEPTION_HANDLER.logAndReport(e)
        } finally {
            Finally.close(fos)
            if (!written) {
                file.delete()
            }
        }
    }

    private fun saveImage(fos: FileOutputStream, contents: ByteArray, mimeType: MimeType) {
        val bm = BitmapConverter.convertToBitmap(contents)

        // If decoding yields null or compressing fails, an IOException is thrown.
        val compressed = bm?.compress(if (mimeType.isPng()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, fos) ?: false
        if (!compressed) {
            throw IOException("Image could not be decoded or compressed")
        }
    }

    /**
     * Helper interface to get informed if file save was successful.
     */
    interface SaveFileCallback {
        fun onFileSaved(ixrivikFile: IxrivikFile)
        fun onFileSavedError()
    }
}
