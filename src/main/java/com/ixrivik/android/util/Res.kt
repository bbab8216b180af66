/*
 * Wraps a Context so that classes without one can look up resources. Strings and colours go
 * through the held context, while the bitmap conversion uses the context passed to it.
 */
package com.ixrivik.android.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import org.koin.core.component.KoinComponent

/**
 * Resources of the app, for classes that hold no context of their own.
 */
class Res(private val context: Context) : KoinComponent {

    fun getString(@StringRes resId: Int): String = context.getString(resId)

    fun getColor(@ColorRes resId: Int): Int = ContextCompat.getColor(context, resId)

    /**
     * Draws the (vector) drawable into a bitmap of its own size.
     */
    fun getBitmapFromVectorDrawable(context: Context, @DrawableRes drawableId: Int): Bitmap {
        // The !! throws when the id yields no drawable.
        val drawable = AppCompatResources.getDrawable(context, drawableId)!!
        // The intrinsic size is used as it is; a drawable with no intrinsic size (-1) or a size of
        // 0 makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Bounds must be set before draw, because a drawable's default bounds are empty and it
        // would draw nothing.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
