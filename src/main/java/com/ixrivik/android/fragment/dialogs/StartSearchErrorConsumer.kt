/*
 * On a failed address search, hides the spinner inside the bottom sheet's search bar. The error
 * itself is neither logged nor shown.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.View
import android.widget.ProgressBar
import com.ixrivik.android.R
import io.reactivex.rxjava3.functions.Consumer

internal class StartSearchErrorConsumer(private val bottomSheet: View) :
    Consumer<Throwable> {

    override fun accept(ex: Throwable) {
        val firstTopView = bottomSheet.findViewById<View>(R.id.search_bar)
        firstTopView.findViewById<ProgressBar>(R.id.search_progress).visibility = View.GONE
    }
}
