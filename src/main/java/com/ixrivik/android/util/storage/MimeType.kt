package com.ixrivik.android.util.storage

import android.content.ContentResolver
import android.net.Uri
import android.webkit.MimeTypeMap
import com.ixrivik.android.R

class MimeType(mimeTypeString: String?) {
    private val mimeType = if (mimeTypeString.isValid()) mimeTypeString!! else INVALID_VALUE
    private val fileType = when (mimeType) {
        in FileType.MsDoc.mimeTypes -> FileType.MsDoc
        in FileType.MsXls.mimeTypes -> FileType.MsXls
        in FileType.MsPpt.mimeTypes -> FileType.MsPpt
        in FileType.Pdf.mimeTypes -> FileType.Pdf
        in FileType.AudioMp3.mimeTypes -> FileType.AudioMp3
        in FileType.Audio3gp.mimeTypes -> FileType.Audio3gp
        in FileType.AudioAac.mimeTypes -> FileType.AudioAac
        in FileType.Video.mimeTypes -> FileType.Video
        in FileType.Archive.mimeTypes -> FileType.Archive
        in FileType.Text.mimeTypes -> FileType.Text
        in FileType.Image.mimeTypes -> FileType.Image
        else -> FileType.General
    }

    fun isImage() = fileType is FileType.Image
    fun isVideo() = fileType is FileType.Video
    /**
     * Compares the exact string, independent of the category.
     */
    fun isPng() = mimeType == PNG

    fun get() = mimeType
    val extension get() = getExtension(mimeType)
    val iconResId get() = fileType.iconResId

    private fun String?.isValid(): Boolean {
        return this != null && this.contains("/")
    }

    /**
     * Several categories share one icon: all three audio types use the mp3 drawable.
     */
    private sealed class FileType(val mimeTypes: Array<String>, val extensions: Array<String>, val iconResId: Int) {
        object General : FileType(arrayOf("*/*"), arrayOf(""), R.drawable.ic_attachment_general)
        object MsDoc : FileType(arrayOf("application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"), arrayOf("doc", "docx"), R.drawable.ic_attachment_docx)
        object MsXls : FileType(arrayOf("application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), arrayOf("xls", "xlsx"), R.drawable.ic_attachment_xls)
        object MsPpt : FileType(arrayOf("application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation"), arrayOf("ppt", "pptx"), R.drawable.ic_attachment_ppt)
        object Pdf : FileType(arrayOf("application/pdf"), arrayOf("pdf"), R.drawable.ic_attachment_pdf)
        object AudioMp3 : FileType(arrayOf("audio/mpeg"), arrayOf("mp3"), R.drawable.ic_attachment_mp3)
        object Audio3gp : FileType(arrayOf("audio/3gpp"), arrayOf("3gp"), R.drawable.ic_attachment_mp3)
        object AudioAac : FileType(arrayOf("audio/aac"), arrayOf("aac"), R.drawable.ic_attachment_mp3)
        object Video : FileType(arrayOf("video/mpeg"), arrayOf("mpeg"), R.drawable.ic_attachment_mp4)
        object Archive : FileType(arrayOf("application/vnd.rar", "application/zip"), arrayOf("rar", "zip"), R.drawable.ic_attachment_zip)
        object Text : FileType(arrayOf("text/csv", "text/html", "text/plain"), arrayOf("csv", "htm", "html", "txt"), R.drawable.ic_attachment_txt)
        object Image : FileType(arrayOf("image/jpeg", "image/png"), arrayOf("jpeg", "jpg", "png"), R.drawable.ic_attachment_image)
    }

    companion object {
        val ALL = "*/*"
        val IMAGES = "image/*"
        val TXT = "text/plain"
        val JPG = "image/jpeg"
        val PNG = "image/png"
        val AUDIO_3GP = "audio/3gpp"

        /**
         * Equal to ALL, so an invalid input cannot be told apart from an explicit wildcard.
         */
        val INVALID_VALUE = "*/*"

        fun getFromUri(uri: Uri, contentResolver: ContentResolver) = MimeType(contentResolver.getType(uri))

        fun getFromUri(uriWithExtension: Uri): MimeType {
            return getFromUrl(uriWithExtension.toString())
        }

        fun getFromUrl(url: String): MimeType {
            // Strips any query or fragment and returns an empty string when no extension is found.
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            return getFromExtension(extension)
        }

        private fun getFromExtension(extension: String): MimeType = try {
            if (extension.isNotEmpty()) {
                MimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension))
            } else ALL()
        } catch (e: Exception) {
            ALL()
        }

        fun getExtension(mimeType: MimeType) = getExtension(mimeType.get())
        fun getExtension(mimeType: String) = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)

        /**
         * The function shares its name with the ALL property; ALL() builds a wildcard instance,
         * while ALL is the string.
         */
        fun ALL() = MimeType(ALL)

    }
}
