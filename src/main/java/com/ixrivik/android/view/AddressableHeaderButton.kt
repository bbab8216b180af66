/*
 * A header button that runs an AddressableHeaderFunction on an Addressable by filling in the hooks
 * of its DisableableButton base. The layout hook inflates the button's views into itself, and the
 * icon hook returns the icon from that layout. A click hands the addressable and the activity to
 * the function's own start. A separate selection image is shown or hidden to mark the button as
 * highlighted.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressableHeaderFunction
import com.ixrivik.restclient.model.Addressable

class AddressableHeaderButton @JvmOverloads constructor(context: Context,
                                                        attrs: AttributeSet? = null,
                                                        defStyleAttr: Int = 0) :
        DisableableButton<AddressableHeaderFunction>(context, attrs, defStyleAttr) {

    /**
     * ############################################################
     * #region Layout
     * ############################################################
     */

    override fun initLayout() {
        // Passing this as root attaches the inflated views to this button, so the findViewById
        // calls below can reach them.
        inflate(context, R.layout.addressable_header_button, this)
    }

    override fun getButtonImageView(): ImageView = findViewById(R.id.addressableHeaderButtonIcon)

    /**
     * ############################################################
     * #region Behavior
     * ############################################################
     */

    override fun onButtonClick(addressableFunction: AddressableHeaderFunction, addressable: Addressable, activity: FragmentActivity) {
        addressableFunction.start(addressable, activity)
    }

    /**
     * ############################################################
     * #region functions
     * ############################################################
     */

    fun setHighlight() {
        findViewById<ImageView>(R.id.addressableHeaderButtonIconSelection)?.visibility = View.VISIBLE
    }

    fun clearHighlight() {
        // INVISIBLE rather than GONE keeps the overlay's space, so toggling the highlight does not
        // shift the layout.
        findViewById<ImageView>(R.id.addressableHeaderButtonIconSelection)?.visibility = View.INVISIBLE
    }
}
