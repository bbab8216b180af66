/*
 * Toggles the alternatives list open or closed on click, then updates the dropdown arrow's
 * rotation.
 */
package com.ixrivik.android.activity

import android.view.View
import android.widget.ImageView
import com.ixrivik.android.view.AlternativesInDefaultDialerList

internal class SetDropDownForAlternativesListener(
    private val layout : AlternativesInDefaultDialerList,
    private val dropdown : ImageView
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Only VISIBLE counts as open; GONE or INVISIBLE both switch to VISIBLE.
        if(layout.visibility == View.VISIBLE) {
            layout.visibility = View.GONE
        } else {
            layout.visibility = View.VISIBLE
        }
        // Called after the toggle so the rotation reflects the new visibility.
        IncomingCallActivity.setRotation(layout, dropdown)
    }
}
