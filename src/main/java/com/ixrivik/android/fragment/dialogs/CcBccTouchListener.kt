/*
 * On a press while the Cc hint still shows the collapsed label, expands the Bcc and From fields,
 * switches the hint to the Cc label and shows both plus icons.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixrivik.android.R

class CcBccTouchListener(private val bottomSheet: View) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // While the hint still shows the collapsed label, a touch expands the Bcc/From fields
        if (event?.action == MotionEvent.ACTION_DOWN) {
            if (bottomSheet.findViewById<TextView>(R.id.ccHint).text.toString().contentEquals(
                    DialogFullScreenEmailComposer.res.getString(R.string.cc_bcc_from))
            ) {
                DialogFullScreenEmailComposer.expand(bottomSheet.findViewById<LinearLayout>(R.id.bccFromLayout))
                bottomSheet.findViewById<TextView>(R.id.ccHint)
                    .setText(DialogFullScreenEmailComposer.res.getString(R.string.cc_dots))
                bottomSheet.findViewById<ImageView>(R.id.ccPlus).visibility = View.VISIBLE
                bottomSheet.findViewById<ImageView>(R.id.bccPlus).visibility = View.VISIBLE
            }
        }

        // The hint is read again after the expansion step, so the press that expands the fields
        // returns false. While the fields are still collapsed, the event goes to the view's own
        // onTouchEvent, and it counts as consumed when the view is null.
        return if (bottomSheet.findViewById<TextView>(R.id.ccHint).text.toString().contentEquals(DialogFullScreenEmailComposer.res.getString(R.string.cc_bcc_from))) {
            v?.onTouchEvent(event) ?: true
        } else {
            false
        }
    }
}
