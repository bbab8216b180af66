/*
 * The two public methods differ only in the colour resource they pass to the private one. That
 * method spans the whole text with an underline and a foreground colour and sets the result on the
 * view.
 */
package com.ixrivik.android.util.display

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.ixrivik.android.R

/**
 * Shows a text underlined in a link colour, so it reads as clickable.
 */
object TextSpanUtil {

    fun showTextIsClickable(context: Context, tv: TextView, text: String) {
        showTextIsClickable(context, tv, text, R.color.link)
    }

    fun showTextIsClickableWhite(context: Context, tv: TextView, text: String) {
        showTextIsClickable(context, tv, text, R.color.white)
    }

    private fun showTextIsClickable(context: Context, tv: TextView, text: String, @ColorRes colorResId: Int) {
        val spannable = SpannableString(text)
        // Both spans cover the whole text and are exclusive at both ends, so text inserted at
        // either edge would not take them.
        spannable.setSpan(UnderlineSpan(), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, colorResId)), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = spannable
    }
}
