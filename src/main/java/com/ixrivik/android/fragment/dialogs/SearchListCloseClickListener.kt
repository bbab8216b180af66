/*
 * Closes the recipient search list by hiding its layout and showing the scroll view again, so the
 * main composer content is visible.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.View
import android.widget.RelativeLayout
import android.widget.ScrollView
import com.ixrivik.android.R

class SearchListCloseClickListener(private val bottomSheet: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        bottomSheet.findViewById<RelativeLayout>(R.id.searchListLayout).visibility = View.GONE
        bottomSheet.findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE
    }
}
