/*
 * Models an attached file whose contents travel as a Base64 string. It derives flags for load
 * state, image type and recording type, and decodes a bitmap preview from the contents. Equality
 * and hashing extend the inherited ones with location, mime type, contents and size.
 */
package com.ixrivik.restclient.model

import android.graphics.Bitmap
import android.util.Base64
import com.ixrivik.android.util.conversion.BitmapConverter
import com.ixrivik.restclient.util.Objects
import com.ixrivik.restclient.validation.Validateable

class Attachment(
    oid: String?,
    commonName: String?,
    val originalLocation: String?,
    val mimeType: String?,
    val size: Int,
    var contentsB64String: String?
) : Entity(oid, IxrivikObjectType.Attachment, commonName), Validateable {
    /**
     * Builds a new attachment under the default oid. Each omitted argument becomes an empty
     * string, or zero for size.
     */
    @JvmOverloads
    public constructor(
        commonName: String? = "",
        originalLocation: String? = "",
        mimeType: String? = "",
        size: Int = 0,
        contentsB64String: String = ""
    ) : this(IxrivikObject.DEFAULT_OID, commonName, originalLocation, mimeType, size, contentsB64String)


    var thumbnailB64String: String? = null
    /**
     * True only when contents are present and non-empty, so both null and "" count as not loaded.
     */
    val isAttachmentLoaded: Boolean
        get() = !this.contentsB64String.isNullOrEmpty()

    val isImage: Boolean
        get() = this.mimeType?.startsWith("image/") ?: false

    /**
     * Matches 3gpp video or audio, or AAC audio, anywhere in the mime type string.
     */
    val isRecording: Boolean
        get() = (this.mimeType?.contains("video/3gpp") == true || this.mimeType?.contains("audio/3gpp") == true) ||
                this.mimeType?.contains("audio/aac") == true

    val attachmentPreview: Bitmap?
        get() {
            // Decodes the whole contents with flags 0, then hands the bytes to the converter
            // together with the 512 preview width.
            val encodedAttachment = Base64.decode(this.contentsB64String, 0)
            return BitmapConverter.convertToBitmap(encodedAttachment, 0, IMAGE_PREVIEW_WIDTH)
        }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (!super.equals(o)) return false

        val that = o as Attachment
        return size == that.size &&
                Objects.equals(originalLocation, that.originalLocation) &&
                Objects.equals(mimeType, that.mimeType) &&
                Objects.equals(contentsB64String, that.contentsB64String)
    }

    override fun hashCode(): Int {
        // Combines the parent hash with the same four fields that equals compares, keeping the two
        // consistent.
        return Objects.hash(super.hashCode(), originalLocation, mimeType, contentsB64String, size)
    }

    override fun toString(): String {
        return super.toString() + " " + (mimeType ?: "unknow type") + "[" + size + "]"
    }

    companion object {
        private const val IMAGE_PREVIEW_WIDTH = 512
    }
}
