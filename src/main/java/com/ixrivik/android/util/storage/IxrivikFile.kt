/*
 * Represents one in-memory file (its bytes, name, mime type and target subdirectory) and works out
 * where it lives on disk, whether it can be reached, and which URIs point to it. The location is
 * the SubDir's storage root plus fileName, and it is rebuilt on every access. Saving and reading
 * the contents are handed to the injected IxrivikStorage, which receives this object. The
 * secondary constructor builds an instance from an Attachment by Base64-decoding its full contents
 * and deriving a name from its oid and original location.
 */
package com.ixrivik.android.util.storage

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.enums.PermissionInfo
import com.ixrivik.android.util.PermissionRequester
import com.ixrivik.restclient.model.Attachment
import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class IxrivikFile(
    val context: Context,
    val contents: ByteArray,
    private val subDirectory: SubDir,
    val fileName: String,
    val mimeType: MimeType
) : KoinComponent {


    // CONSTRUCTORS

    val permissionRequester: PermissionRequester by inject()
    /**
     * Both injections are lazy, so Koin must be started before either property is first read, not
     * before construction.
     */
    val ixrivikStorage: IxrivikStorage by inject()

    /**
     * Always decodes the full contents (thumbnail = false) and always stores under ATTACHMENTS.
     */
    constructor(
        context: Context,
        attachment: Attachment
    ) : this(
        context, getByteArray(attachment, false), SubDir.ATTACHMENTS, getFileName(attachment), MimeType(attachment.mimeType)
    )


    // METHODS

    val fullFilePath get() = subDirectory.fullStorageFilePath
    val file get() = File(fullFilePath, fileName)

    val isInternalFile: Boolean get() {
        return subDirectory.isInternalPath
    }

    /**
     * Accessibility is checked first, so an external file without permission reports false without
     * the filesystem being touched.
     */
    val isSaved: Boolean get() {
        return isStorageAccessible() && file.exists()
    }

    /**
     * Internal paths need no permission; external ones need both the runtime permission and a
     * readable storage state.
     */
    fun isStorageAccessible(): Boolean {
        return if (isInternalFile)
            true
        else
            permissionRequester.areAllPermissionsGranted(PermissionInfo.EXTERNAL_STORAGE) &&
                    ixrivikStorage.isExternalStorageReadable()
    }

    fun save(activity: FragmentActivity, callback: IxrivikStorage.SaveFileCallback) {
        ixrivikStorage.save(this, activity, callback)
    }

    /**
     * FileProvider.getUriForFile throws if the file lies outside the paths configured for this
     * authority.
     */
    val contentUri: Uri get() = FileProvider.getUriForFile(context, AUTHORITY, file)

    val fileUri: Uri get() = Uri.parse("file://" + file.absolutePath)

    val ixrivikFileContents: String get() = ixrivikStorage.getIxrivikFileContents(this)

    companion object {
        private const val AUTHORITY = "com.ixrivik.android.ixrivik.file.provider"

        // The flag picks which Base64 field of the attachment is decoded.
        fun getByteArray(
            attachment: Attachment,
            thumbnail: Boolean
        ): ByteArray {
            return if (thumbnail) {
                Base64.decode(attachment.thumbnailB64String, Base64.DEFAULT)
            } else {
                Base64.decode(attachment.contentsB64String, Base64.DEFAULT)
            }

        }

        // Base64.DEFAULT wraps its output with line breaks, so the string is not a single line for
        // larger inputs.
        fun getContentsB64String(contents: ByteArray): String {
            val data = contents

            return Base64.encodeToString(data, Base64.DEFAULT)
        }

        private fun getFileName(attachment: Attachment): String {
            // A new object has no server oid yet, so the current time in milliseconds serves as
            // the prefix.
            val oid = if (attachment.isNewObject) System.currentTimeMillis().toString() else attachment.oid

            var originalLocation: String? = null
            var slashIndex: Int? = null
            attachment.originalLocation?.let {
                originalLocation = it

                // Keeps only the part after the last separator, e.g. "/sdcard/DCIM/a.jpg" gives
                // index 12 and "a.jpg"; with oid "42" the name becomes "42_a.jpg". With no
                // separator the whole string is kept.
                slashIndex = it.lastIndexOf(File.separator)
                if (slashIndex != -1) {
                    originalLocation = it
                    val index = slashIndex?.plus(1) ?: 0
                    originalLocation = originalLocation?.substring(index)
                }
            }

            // If originalLocation is absent, the template inserts the text "null" after the
            // underscore.
            return "${oid}_$originalLocation"
        }
    }
}
