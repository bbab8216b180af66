/*
 * Converts between encoded image bytes and Bitmap objects. The sized decode first reads only the
 * image bounds, then picks a power-of-two subsample so the decoded image stays close to the
 * target, and may then resize it exactly. Encoding compresses a bitmap to PNG or JPEG in a byte
 * array.
 */
package com.ixrivik.android.util.conversion

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.storage.MimeType

import java.io.ByteArrayOutputStream

object BitmapConverter {

    private val TAG = Log.getTag(BitmapConverter::class.java.simpleName)
    private val MAX_QUALITY = 100

    fun convertToBitmap(bitmapContents: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bitmapContents, 0, bitmapContents.size)

    fun convertToBitmap(
        bitmapContents: ByteArray,
        bitmapFactoryOptions: BitmapFactory.Options
        ): Bitmap? = BitmapFactory.decodeByteArray(bitmapContents, 0, bitmapContents.size, bitmapFactoryOptions)

    fun convertToBitmap(
        bitmapContents: ByteArray,
        targetHeight: Int,
        targetWidth: Int
    ): Bitmap? {
        // Check first the original size and define a scale factor in function of the targetHeight and
        // targetWidth params.
        val options = BitmapFactory.Options()
        // With inJustDecodeBounds set, the decode returns no bitmap but fills outHeight and
        // outWidth; for bytes that cannot be decoded these are -1, so no subsampling happens and
        // the later decode returns null.
        options.inJustDecodeBounds = true
        convertToBitmap(bitmapContents, options)
        var h = options.outHeight
        var w = options.outWidth

        Log.v(TAG, "bitmap original size = $h x $w")
        Log.v(TAG, "bitmap target size = $targetHeight x $targetWidth")

        // Find correct decode ratio
        var inSampleSize = 1
        // A target of zero or less ignores that side. Example: 1000 x 800 (h x w) with target 200
        // x 150 halves twice to 250 x 200, giving inSampleSize 4, because 250 < 400 and 200 < 300.
        while ((targetHeight > 0 && h >= targetHeight * 2) || (targetWidth > 0 && w >= targetWidth * 2)) {
            inSampleSize *= 2
            h /= 2
            w /= 2
        }

        // Get bitmap
        options.inJustDecodeBounds = false
        options.inSampleSize = inSampleSize

        Log.v(TAG, "bitmap resize = $h x $w. Scale = $inSampleSize")

        val bitmap = convertToBitmap(bitmapContents, options)

        if (bitmap != null){

            // The exact resize only runs after subsampling and when both targets are positive, so
            // images already near the target keep their decoded size and aspect ratio.
            if (inSampleSize > 1 && targetWidth > 0 && targetHeight > 0) {
                // createScaledBitmap takes width before height, while this method receives height
                // first, so the example above ends 150 wide and 200 high, which may change the
                // aspect ratio.
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
                return scaledBitmap
            }

            return bitmap
        }
        return null
    }

    @JvmOverloads
    fun convertToByteArray(bitmap: Bitmap, mimeType: MimeType, quality: Int = MAX_QUALITY): ByteArray {
        // Any MIME type other than PNG is encoded as JPEG.
        val compressFormat = if (mimeType.isPng()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        return convertToByteArray(bitmap, compressFormat, quality)
    }

    @JvmStatic
    @JvmOverloads
    fun convertToByteArray(bitmap: Bitmap, compressFormat: Bitmap.CompressFormat, quality: Int = MAX_QUALITY): ByteArray {
        val byteOutput = ByteArrayOutputStream()
        // PNG is lossless and ignores quality; the default of 100 is the highest JPEG quality.
        bitmap.compress(compressFormat, quality, byteOutput)
        val byteArray = byteOutput.toByteArray()
        return byteArray
    }
}
