/*
 * Prepares camera pictures: it creates a uniquely named JPEG file in the app's external pictures
 * directory, and it decodes an image from a content URI at reduced size and upright. Decoding
 * opens the URI twice, once to read only the bounds and once to decode with a power-of-two sample
 * size. The EXIF orientation, read from a third stream, then decides whether rotateImage turns the
 * bitmap.
 */
package com.ixrivik.android.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import androidx.exifinterface.media.ExifInterface
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class CameraImageUtils() {

    @Throws(IOException::class)
    fun createImageFile(context: Context): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds a random part between prefix and suffix, so two calls in the same
        // second still get distinct files; a null storageDir falls back to the default temporary
        // directory.
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        )
    }

    @Throws(IOException::class)
    fun handleSamplingAndRotationBitmap(
        context: Context,
        imageUri: Uri
    ): Bitmap? {

        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        var imageStream: InputStream? =
            context.contentResolver.openInputStream(imageUri)
        // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight; if the
        // stream cannot be opened they stay 0 and the loop below leaves inSampleSize at 1.
        if (imageStream != null) {
            BitmapFactory.decodeStream(imageStream, null, options)
            imageStream.close()
        }

        // Decode the full bitmap, sampled down by powers of two while it still covers the
        // composer's medium picture size (1920 x 1080) in either orientation
        options.apply {
            val bitmap: Bitmap?
            inJustDecodeBounds = false
            inSampleSize = 1
            // Example, if MEDIUM holds 1920 and 1080: a 4000 x 3000 photo passes once (2000 >=
            // 1920, 1500 >= 1080), giving inSampleSize 2. Then 1000 < 1920 ends the loop, so the
            // bitmap is decoded at about 2000 x 1500.
            while (max(outWidth, outHeight) / (inSampleSize * 2) >= DialogFullScreenEmailComposer.MEDIUM[0] &&
                min(outWidth, outHeight) / (inSampleSize * 2) >= DialogFullScreenEmailComposer.MEDIUM[1]) {
                inSampleSize *= 2
            }
            imageStream = context.contentResolver.openInputStream(imageUri)
            bitmap = BitmapFactory.decodeStream(imageStream, null, options)
            // Returns null when the stream cannot be decoded; otherwise the result may be a new,
            // rotated bitmap.
            return bitmap?.let {
                rotateImageIfRequired(context, it, imageUri)
            }
        }
    }

    @Throws(IOException::class)
    private fun rotateImageIfRequired(
        context: Context,
        image: Bitmap?,
        imageUri: Uri
    ): Bitmap? {

        // The EXIF data is read from the content stream on every version, since the URI path need
        // not be a file path.
        val ei = context.contentResolver.openInputStream(imageUri)?.use {
            ExifInterface(it)
        }

        val orientation = ei?.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )

        // A missing stream or orientation tag, and normal or mirrored orientations, all return the
        // image unchanged.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> image?.let { rotateImage(it, 90) }
            ExifInterface.ORIENTATION_ROTATE_180 -> image?.let { rotateImage(it, 180) }
            ExifInterface.ORIENTATION_ROTATE_270 -> image?.let { rotateImage(it, 270) }
            else -> image
        }
    }

    private fun rotateImage(image: Bitmap, degree: Int): Bitmap {
        val rotateMatrix = Matrix()
        rotateMatrix.postRotate(degree.toFloat())
        val rotatedImg = Bitmap.createBitmap(
            image,
            0,
            0,
            image.width,
            image.height,
            rotateMatrix,
            true
        )
        // The source bitmap is recycled, so the caller must not use the input after this call;
        // createBitmap with filter true smooths the rotated pixels.
        image.recycle()
        return rotatedImg
    }
}
