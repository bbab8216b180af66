/*
 * Both public methods build a SpannableString of the whole text. They add a colour span for each
 * case-insensitive match through highlightAll and then set the result on the TextView. The colour
 * is resolved once, at construction.
 */
package com.ixrivik.android.util.display

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Shows a text with the parts that match a search input in the highlight colour, ignoring case.
 */
class TextHighlighter(context: Context, @ColorRes highlightColor: Int) {

    private val color = ContextCompat.getColor(context, highlightColor)

    fun showTextHighLighted(tv: TextView, text: String, toHighlight: String) {
        val spannable = SpannableString(text)
        highlightAll(spannable, text, toHighlight)
        tv.text = spannable
    }

    /**
     * Highlights the search input within each of the strings that make up the full text; an
     * input shorter than minimumInputLength is not highlighted.
     */
    fun setHighlightedTextForEachString(tv: TextView, fullText: String, searchInput: String, strings: List<String>, minimumInputLength: Int) {
        val spannable = SpannableString(fullText)
        // Below the minimum length the text is still set, only without spans.
        if (searchInput.length >= minimumInputLength) {
            var stringStart = 0
            for (string in strings) {
                // Each string is searched from where the previous one ended, so repeated strings
                // map to successive places. A string that is not found is skipped and does not
                // move the search point.
                val start = fullText.indexOf(string, stringStart)
                if (start < 0) {
                    continue
                }
                // Matches are found within the string alone and then shifted by its start in the
                // full text; e.g. a string at 10 with a 3-character match at 0 gets a span from 10
                // to 13.
                highlightAll(spannable, string, searchInput, start)
                stringStart = start + string.length
            }
        }
        tv.text = spannable
    }

    private fun highlightAll(spannable: SpannableString, text: String, toHighlight: String, offset: Int = 0) {
        // An empty input would match at every index without advancing, looping forever, so it is
        // ignored.
        if (toHighlight.isEmpty()) {
            return
        }
        var index = text.indexOf(toHighlight, ignoreCase = true)
        while (index >= 0) {
            spannable.setSpan(ForegroundColorSpan(color), offset + index, offset + index + toHighlight.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The search resumes after the match, so matches never overlap: "aa" in "aaa" is
            // marked once.
            index = text.indexOf(toHighlight, index + toHighlight.length, ignoreCase = true)
        }
    }
}
