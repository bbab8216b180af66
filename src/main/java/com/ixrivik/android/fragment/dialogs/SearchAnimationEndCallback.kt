/*
 * When an animation ends, shows the soft keyboard for the search_input field, found inside the
 * search_bar view of the given bottom sheet, through the composer's shared softKeyboard.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.View
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.softKeyboard
import com.ixrivik.android.util.display.Animation
import com.ixrivik.android.view.IxrivikEditText

class SearchAnimationEndCallback(private val bottomSheet: View) : Animation.AnimationEndCallback {
    override fun onAnimationEnd() {
        softKeyboard.show(bottomSheet.findViewById<View>(R.id.search_bar).findViewById<IxrivikEditText>(R.id.search_input))
    }
}
