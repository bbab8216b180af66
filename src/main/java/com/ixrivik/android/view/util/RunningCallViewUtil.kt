/*
 * Shows a caller's name and avatar in either a TextView/ImageView pair or a RemoteViews layout.
 * Both entry points cast the caller's remote addressable to AddressableReference, take the name
 * from getName and run tempAvatarWorkaround on it. They then ask the injected AvatarDataSource for
 * that reference's avatar, or for a grey person drawable. A reference is used only when it is
 * non-null and not marked incomplete; otherwise the unknown-caller string and the placeholder are
 * shown.
 */
package com.ixrivik.android.view.util

import android.content.Context
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.avatar.AvatarDataSource
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Caller
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RunningCallViewUtil : KoinComponent {

    /**
     * Resolved lazily through Koin on first access, so a missing AvatarDataSource binding only
     * shows up on the first display call, not at construction.
     */
    val avatarDataSource: AvatarDataSource by inject()

    fun getUnknownCallerName(context: Context): String {
        return context.getString(R.string.unknown_caller)
    }

    fun setDataForSingleCaller(context: Context, caller: Caller, nameView: TextView, avatarView: ImageView) {
        // The cast is to a nullable type, so a null remote addressable passes through as null, but
        // a non-null value of another type throws ClassCastException.
        val addressable = caller.remoteAddressable as AddressableReference?
        nameView.text = getName(context, addressable)
        tempAvatarWorkaround(addressable)
        when {
            addressable != null && !addressable.isIncompleteAddressable -> avatarDataSource.displayAvatar(avatarView, addressable)
            else -> avatarDataSource.displayAvatar(avatarView, R.drawable.ic_person_grey)
        }
    }

    fun setDataInRemoteViewForSingleCaller(context: Context, caller: Caller?, remoteViews: RemoteViews, idOfNameView: Int, idOfAvatarView: Int) {
        if (caller != null) {
            // A null caller leaves the RemoteViews untouched, and any exception in here is only
            // logged, so the name may already be set when the avatar step fails.
            try {
                val addressable = caller.remoteAddressable as AddressableReference?
                remoteViews.setTextViewText(idOfNameView, getName(context, addressable))
                tempAvatarWorkaround(addressable)
                if (addressable != null && !addressable.isIncompleteAddressable) {
                    avatarDataSource.displayAvatar(remoteViews, idOfAvatarView, addressable)
                } else {
                    avatarDataSource.displayAvatar(remoteViews, idOfAvatarView, R.drawable.ic_person_grey)
                }
            } catch (ex: Exception) {
                FL.e("RunningCallViewUtil", "Error tryinig to setDataInRemoteViewForSingleCaller: " + ex.message)
            }
        }
    }

    private fun getName(context: Context, addressable: AddressableReference?): String {
        return if (addressable != null && !addressable.isIncompleteAddressable) {
            addressable.commonName
        } else {
            getUnknownCallerName(context)
        }
    }

    /**
     * Mutates the caller's own reference: for a complete reference whose hasAvatar() is false,
     * iconId is overwritten with oid before the avatar is requested.
     */
    private fun tempAvatarWorkaround(addressable: AddressableReference?) {
        if (addressable != null && !addressable.hasAvatar() && !addressable.isIncompleteAddressable) {
            addressable.iconId = addressable.oid
        }
    }
}
