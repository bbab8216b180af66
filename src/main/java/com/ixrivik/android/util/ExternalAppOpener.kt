/*
 * Launches other apps (an email chooser, a file viewer, a document picker and the camera) and
 * turns the URI that comes back into a base64-encoded ChatAttachment. Public entry points that
 * need storage or camera access go through PermissionRequester first and show
 * DialogShowNeedPermission if access is refused; the private overloads do the actual launch and
 * set externalAppOpened. startCamera keeps the FileProvider URI it handed to the camera in
 * latestCameraImageUri, which onFileSelected reads for RequestCode.CAMERA, so the same instance
 * must handle the camera result. getAttachmentFromSelectedFile re-encodes images from bitmaps and
 * reads other files as raw bytes, then wraps the base64 text in an Attachment with a default name
 * and path.
 */
package com.ixrivik.android.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R
import com.ixrivik.android.enums.PermissionInfo
import com.ixrivik.android.fragment.dialogs.DialogShowNeedPermission
import com.ixrivik.android.interfaces.AttachmentCallback
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.util.conversion.BitmapConverter
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.storage.LogFile
import com.ixrivik.android.util.storage.MimeType
import com.ixrivik.restclient.model.Attachment
import com.ixrivik.restclient.model.ChatAttachment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Suppress("FunctionName")
class ExternalAppOpener(private val context: Context) : KoinComponent {

    /**
     * Written only after the camera activity starts without an exception; onFileSelected reads it
     * back for RequestCode.CAMERA because that result is looked up here rather than taken from the
     * result Intent.
     */
    private var latestCameraImageUri: Uri? = null

    val cameraImageUtils: CameraImageUtils by inject()
    val permissionRequester: PermissionRequester by inject()
    val stringFormatter: StringFormatter by inject()
    val capabilityPrefs: CapabilityPrefs by inject()

    private val TAG = Log.getTag(ExternalAppOpener::class.java.simpleName)
    private val EXCEPTION_HANDLER = ExceptionHandler(TAG)

    /**
     * Both defaults are resolved from resources once, at construction, and every attachment built
     * here uses them because no caller passes a different name or path.
     */
    private val DEFAULT_FILE_NAME = context.getString(R.string.attachment)
    private val DEFAULT_FILE_PATH = context.getString(R.string.app_title) + "/android/app/"

    /**
     * Set to true by each method that launches another app; nothing in this class sets it back to
     * false.
     */
    var externalAppOpened = false

    /**
     * These codes are passed to startActivityForResult and compared again in onFileSelected and
     * getAttachmentFromSelectedFile, so each value must stay distinct.
     */
    object RequestCode {
        const val CAMERA: Int = 1
        const val FILE_SELECTION: Int = 2
        const val AUDIO_RECORDING: Int = 3
    }

    enum class ERROR_CODE_ATTACHMENT {
        ERROR_FILE_SIZE, UNKWOWN_ERROR
    }

    interface FileSelectionListener {
        fun onFileSelected(chatAttachment: ChatAttachment)
        fun onFileSelectionError(errorMessage: String)
    }

    /**
     * Recipients are added only when the array is non-empty, and attachments only when the list is
     * non-empty; the chooser lets the user pick the sending app.
     */
    fun sendEmail(activity: FragmentActivity, subject: String, toRecipients: Array<String>, content: String, attachmentLocation: ArrayList<Uri>, appChooserText: String) {
        val i = Intent(Intent.ACTION_SEND_MULTIPLE)
        i.type = "text/plain"
        i.putExtra(Intent.EXTRA_SUBJECT, subject)
        if (toRecipients.isNotEmpty()) { i.putExtra(Intent.EXTRA_EMAIL, toRecipients) }
        i.putExtra(Intent.EXTRA_TEXT, content)
        if (attachmentLocation.isNotEmpty()) { i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentLocation) }
        activity.startActivity(Intent.createChooser(i, appChooserText))
    }

    fun sendEmail(context: FragmentActivity, body: String) {
        // Sends the log file to the fixed developer address; if the file does not exist, only a
        // toast is shown and no chooser opens.
        val emailAttachment = LogFile.getLogFile(context)
        if (emailAttachment.exists()) {
            val extraSubject = "Android ${context.getString(R.string.app_title)} LOG"
            val arrayList: ArrayList<String> = arrayListOf()
            val chooserTitle = context.getString(R.string.send_via_email)
            arrayList.add(Flags.ERROR_REPORT_EMAIL_ADDRESS_ANDROID_DEVS)
            val uriList = ArrayList<Uri>()
            // The same provider authority string is used in startCamera;
            // FileProvider.getUriForFile throws if it does not match a provider the app declares.
            uriList.add(FileProvider.getUriForFile(context, "com.ixrivik.android.ixrivik.file.provider", emailAttachment))
            sendEmail(context, extraSubject, arrayList.toTypedArray(), body, uriList, chooserTitle)
        } else {
            Toast.makeText(context, context.getString(R.string.attachment_not_found), Toast.LENGTH_SHORT).show()
        }
    }

    fun openFileInExternalApp(activity: FragmentActivity, uri: Uri) {
        val permissionInfo = PermissionInfo.EXTERNAL_STORAGE

        permissionRequester.requestPermissionsAndCallbackIfAllGranted(activity, object : PermissionRequester.PermissionRequestListener {
            override fun allPermissionsGranted() {
                try {
                    // The type guessed from the URI is tried first; if no app handles it, the
                    // launch is retried with the wildcard type.
                    openFileInExternalApp(activity, uri, MimeType.getFromUri(uri))
                } catch (e: ActivityNotFoundException) {
                    openFileInExternalApp(activity, uri, MimeType.ALL())
                }
            }

            override fun notAllPermissionsGranted() { showNeedPermissionDialog() }

            override fun anyPermissionDeniedAndDoNotAskAgain() { showNeedPermissionDialog() }

            private fun showNeedPermissionDialog() {
                DialogShowNeedPermission.newInstance(activity, permissionInfo).show(activity)
            }

        }, permissionInfo)
    }

    private fun openFileInExternalApp(activity: Activity, uri: Uri, mimeType: MimeType) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType.get())
            // The read-permission grant lets the receiving app open a content URI it could not
            // otherwise access.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        activity.startActivity(intent)
        externalAppOpened = true
    }

    fun startFileSelection(fragment: Fragment, activity: FragmentActivity) {
        val permissionInfo = PermissionInfo.EXTERNAL_STORAGE

        permissionRequester.requestPermissionsAndCallbackIfAllGranted(activity, object : PermissionRequester.PermissionRequestListener {
            override fun allPermissionsGranted() { startFileSelection(fragment) }

            override fun notAllPermissionsGranted() { showNeedPermissionDialog() }

            override fun anyPermissionDeniedAndDoNotAskAgain() { showNeedPermissionDialog() }

            private fun showNeedPermissionDialog() {
                DialogShowNeedPermission.newInstance(activity, permissionInfo).show(activity)
            }

        }, permissionInfo)
    }

    private fun startFileSelection(fragment: Fragment) {
        val intent = Intent().apply {
            // ACTION_GET_CONTENT with the wildcard type lets the user pick a file of any kind; the
            // result arrives with RequestCode.FILE_SELECTION.
            type = MimeType.ALL
            action = Intent.ACTION_GET_CONTENT
        }

        fragment.startActivityForResult(intent, RequestCode.FILE_SELECTION)
        externalAppOpened = true
    }

    fun startCamera(fragment: Fragment, activity: FragmentActivity) {
        val permissionInfo = PermissionInfo.DEVICE_CAMERA

        permissionRequester.requestPermissionsAndCallbackIfAllGranted(activity, object : PermissionRequester.PermissionRequestListener {
            override fun allPermissionsGranted() { startCamera(fragment) }

            override fun notAllPermissionsGranted() { showNeedPermissionDialog() }

            override fun anyPermissionDeniedAndDoNotAskAgain() { showNeedPermissionDialog() }

            private fun showNeedPermissionDialog() {
                DialogShowNeedPermission.newInstance(activity, permissionInfo).show(activity)
            }

        }, permissionInfo)
    }

    /**
     * Public and not behind the permission check, so callers of this overload must already hold
     * camera permission.
     */
    fun startCamera(fragment: Fragment) {
        val context = fragment.requireContext()
        val pictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        //Ensure that there's a camera activity to handle the intent
        if (pictureIntent.resolveActivity(context.packageManager) != null) {
            //Create the File where the photo should go
            var photoFile: File? = null
            try {
                // An IOException leaves photoFile null, so no camera is launched and no error
                // reaches the user.
                photoFile = cameraImageUtils.createImageFile(context)
            } catch (ex: IOException) {
                /* Error occurred while creating the File */
            }

            //Continue only when the file is created successfully
            photoFile?.also {
                // A content URI is passed instead of a file path so the camera app can write into
                // a file it does not own.
                val photoURI: Uri = FileProvider.getUriForFile(context, "com.ixrivik.android.ixrivik.file.provider", it)
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                try {
                    fragment.startActivityForResult(pictureIntent, RequestCode.CAMERA)
                    latestCameraImageUri = photoURI
                    externalAppOpened = true
                } catch (e: Exception) {
                    Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Picks the URI by request code: the stored camera URI, the URI in the result Intent, or null
     * for any other code. A null URI makes getAttachmentFromSelectedFile return null before it
     * reaches the callback, so neither listener method is called; RequestCode.AUDIO_RECORDING
     * therefore yields nothing through this path.
     */
    fun onFileSelected(context: Context, requestCode: Int, data: Intent?, callback: FileSelectionListener) {
        val fileUri = when(requestCode) {
            RequestCode.CAMERA -> latestCameraImageUri
            RequestCode.FILE_SELECTION -> data?.data
            else -> null
        }
        getAttachmentFromSelectedFile(context, requestCode, fileUri, object : AttachmentCallback {
            override fun onError(errorCode: ERROR_CODE_ATTACHMENT, msg: String) {
                callback.onFileSelectionError(msg)
            }
        })?.let { callback.onFileSelected(it) }
    }

    /**
     * Returns the attachment, or null after reporting one error code through the optional
     * callback. A size failure reports only ERROR_FILE_SIZE because it returns early; a null
     * bitmap, an IOException or an unmatched request code reaches the UNKWOWN_ERROR report at the
     * end.
     */
    fun getAttachmentFromSelectedFile(context: Context, requestCode: Int, fileUri: Uri?, callback: AttachmentCallback? = null): ChatAttachment? {
        fileUri ?: return null
        var chatAttachment: ChatAttachment? = null

        try {
            when(requestCode) {
                RequestCode.CAMERA -> {
                    val cameraFileMimeType = MimeType(MimeType.JPG)
                    // A null bitmap leaves chatAttachment null, which is then reported as
                    // UNKWOWN_ERROR.
                    val cameraBitmap = cameraImageUtils.handleSamplingAndRotationBitmap(context, fileUri)
                    cameraBitmap?.let { bitmap ->
                        val cameraImageAttachment = getImageAttachment(bitmap, cameraFileMimeType)
                        chatAttachment = ChatAttachment(cameraImageAttachment, cameraFileMimeType.iconResId, fileUri)
                    }
                }
                RequestCode.FILE_SELECTION -> {
                    val fileSelectionContentResolver = context.contentResolver
                    val fileSelectionMimeType = MimeType.getFromUri(fileUri, fileSelectionContentResolver)
                    // Images are decoded and re-encoded rather than read as bytes, and this branch
                    // does not compare them against maxAttachmentSize.
                    if (fileSelectionMimeType.isImage()) {
                        val imageBitmap = MediaStore.Images.Media.getBitmap(fileSelectionContentResolver, fileUri)
                        val imageAttachment: Attachment? = getImageAttachment(imageBitmap, fileSelectionMimeType)
                        chatAttachment = imageAttachment?.let { ChatAttachment(it, fileSelectionMimeType.iconResId, fileUri) }
                    } else {
                        val fileSelectionInputStreamByteArray = readFileContentIntoByteArray(fileSelectionContentResolver, fileUri, (capabilityPrefs.maxAttachmentSize * 1_000_000).toLong())
                        // The byte count is compared with maxAttachmentSize scaled by 1,000,000
                        // (decimal megabytes), so a limit of 10 allows files up to 9,999,999
                        // bytes; a file of exactly 10,000,000 bytes is rejected. Reading stops once
                        // the limit is reached, so larger files are not read whole.
                        chatAttachment = if (fileSelectionInputStreamByteArray.size < (capabilityPrefs.maxAttachmentSize * 1_000_000)) {
                            val fileSelectionAttachment = getAttachment(getEncodedFileContent(fileSelectionInputStreamByteArray), fileSelectionMimeType)
                            ChatAttachment(fileSelectionAttachment, fileSelectionMimeType.iconResId, fileUri)
                        } else { null }
                        if (chatAttachment == null) {
                            // The message is filled in with maxAttachmentSize, the same number the
                            // byte count was checked against.
                            val errorCode = ERROR_CODE_ATTACHMENT.ERROR_FILE_SIZE
                            val errorMessage = context.getString(R.string.file_size_error, capabilityPrefs.maxAttachmentSize)
                            callback?.onError(errorCode, errorMessage)
                            return null
                        }
                    }
                }
                RequestCode.AUDIO_RECORDING -> {
                    val audioRecordingContextResolver = context.contentResolver
                    val audioRecordingMimeType = MimeType(MimeType.AUDIO_3GP)
                    // No maxBytes is passed, so the whole recording is read with no size limit.
                    val audioRecordingInputStreamByteArray = readFileContentIntoByteArray(audioRecordingContextResolver, fileUri)
                    val audioRecordingAttachment = getAttachment(getEncodedFileContent(audioRecordingInputStreamByteArray), audioRecordingMimeType)
                    chatAttachment = ChatAttachment(audioRecordingAttachment, audioRecordingMimeType.iconResId, fileUri)
                }
            }
        } catch (e: IOException) {
            EXCEPTION_HANDLER.printStackTrace(e)
        }

        if (chatAttachment == null) {
            val errorCode = ERROR_CODE_ATTACHMENT.UNKWOWN_ERROR
            val errorMessage = context.getString(R.string.error_message_load_image)
            callback?.onError(errorCode, errorMessage)
        }

        return chatAttachment
    }

    private fun getImageAttachment(bitmap: Bitmap, mimeType: MimeType, fileName: String = DEFAULT_FILE_NAME, filePath: String = DEFAULT_FILE_PATH): Attachment {
        // With fileName "photo" and an extension of "png" this gives "photo.png", and the stored
        // path is filePath followed by that name.
        val storageFileName = getCommonName(fileName, mimeType)
        val contentsB64String = getContentsB64String(bitmap, mimeType)

        // The size field is the length of the base64 text, not the raw byte count: with NO_WRAP,
        // 3,000 bytes encode to 4,000 characters.
        return Attachment(
            null,
            storageFileName,
            filePath + storageFileName,
            mimeType.get(),
            contentsB64String.length,
            contentsB64String
        )
    }

    private fun getCommonName(fileName: String, mimeType: MimeType): String = fileName + "." + mimeType.extension

    private fun getContentsB64String(bitmap: Bitmap, mimeType: MimeType): String {
        // PNG is the only format kept; every other MIME type is compressed as JPEG.
        val format = if (mimeType.isPng()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val byteArray = BitmapConverter.convertToByteArray(bitmap, format)
        return Base64.encodeToString(byteArray, Base64.NO_WRAP)
    }

    private fun readFileContentIntoByteArray(contentResolver: ContentResolver, uri: Uri, maxBytes: Long = Long.MAX_VALUE): ByteArray {
        val inputStreamByteArray = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        // If the resolver returns null instead of a stream, the result is an empty array, which
        // passes the size check and becomes an attachment with empty content.
        contentResolver.openInputStream(uri)?.use { inputStream ->
            var length: Int = inputStream.read(buffer)
            // The limit is checked only before each write, so the output can pass maxBytes by less
            // than one buffer. With maxBytes 2,048 and full 1,024-byte reads, the loop stops after
            // two writes with exactly 2,048 bytes, which the caller's strict less-than check then
            // rejects.
            while(length != -1 && inputStreamByteArray.size() < maxBytes) {
                inputStreamByteArray.write(buffer, 0, length)
                length = inputStream.read(buffer)
            }
        }
        return inputStreamByteArray.toByteArray()
    }

    /**
     * NO_WRAP keeps the base64 output on a single line with no line breaks.
     */
    private fun getEncodedFileContent(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)

    /**
     * Builds the same Attachment fields as getImageAttachment, but from text that is already
     * encoded, so no bitmap compression takes place.
     */
    private fun getAttachment(encodedFileContent: String, mimeType: MimeType, fileName: String = DEFAULT_FILE_NAME, filePath: String = DEFAULT_FILE_PATH): Attachment {
        val storageFileName = getCommonName(fileName, mimeType)
        return Attachment(
            null,
            storageFileName,
            filePath + storageFileName,
            mimeType.get(),
            encodedFileContent.length,
            encodedFileContent
        )
    }
}
