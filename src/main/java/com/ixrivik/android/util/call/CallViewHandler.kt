package com.ixrivik.android.util.call

import android.content.Context
import android.view.View
import android.widget.TextView
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.view.AvatarWithStatusIcon
import com.ixrivik.restclient.model.AddressableReference

/**
 * Binds caller identity to three existing views; it only writes text, images and visibility and
 * never inflates or removes views.
 */
class CallViewHandler(private val context: Context,
                      private val avatarView: AvatarWithStatusIcon,
                      private val callNameView: TextView,
                      private val callNumberView: TextView,
                      private val prefs: IxrivikPreferences) {

    private val TAG = "CallViewHandler"

    /**
     * Sets the call name.
     *
     * @param name the call name
     */
    fun setCallName(name: String?) {
        FL.i(TAG, "setCallName()::" + name)
        // A null name keeps the previous text, so a stale name can remain.
        name?.let {
            callNameView.text = name
        }
    }

    /**
     * Sets the call number.
     *
     * @param number the call number
     */
    fun setCallNumber(number: String?) {
        FL.i(TAG, "setCallNumber()::" + number)

        // Any number containing the "_twin_" marker is shown as the twinned label instead of the
        // raw value.
        if (number != null && number.contains("_twin_")) {
            callNumberView.text = context.getString(R.string.twinned)
        } else {
            // A null number leaves whatever text the view already showed.
            number?.let {
                callNumberView.text = number
            }
        }
    }

    /**
     * Sets the avatar.
     *
     * @param addressable the addressable
     */
    fun setAvatar(addressable: AddressableReference?) {
        FL.i(TAG, "setAvatar()::" + addressable?.objectType?.name)
        avatarView.setAvatar(addressable)
    }

    /**
     * Sets the avatar.
     *
     * @param resId the res id
     * @param name  the name to log
     */
    fun setAvatar(resId: Int, name: String) {
        FL.i(TAG, "setAvatar()::" + name)
        avatarView.setImageResource(resId)
    }

    /**
     * Hides the number view if equal to name or PBX.
     */
    fun hideNumberViewIfEqualsToNameOrPBX() {
        val callName = callNameView.text.toString().trim()
        val callNumber = callNumberView.text.toString().trim()
        val pbxCallerId = prefs.pbxCallerId
        var visibility = View.VISIBLE

        FL.i(TAG, "hideNumberViewIfEqualsToName()::$callName - $callNumber / PBX: $pbxCallerId")

        // Reads back the displayed text, so the name and number setters must run first. An empty
        // number matches every name, since contains("") is true, and substring(1) throws on an
        // empty number.
        if (callName.contains(callNumber) || (pbxCallerId != null && pbxCallerId.contains(callNumber.substring(1)))) {
            visibility = View.INVISIBLE
        }

        callNumberView.visibility = visibility
    }
}
