/*
 * Ties an addressable reference to a RemoteViews and the id of the view inside it that shows the
 * avatar; toString appends that id.
 */
package com.ixrivik.android.avatar

import android.widget.RemoteViews
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.util.Objects

class AddressableAvatarRemoteView(
    addressableReference: AddressableReference,
    remoteViews: RemoteViews,
    val remoteViewId: Int
) : AddressableAvatarView(addressableReference) {

    val remoteViews: RemoteViews = Objects.requireNonNull(remoteViews)

    override fun toString(): String {
        return super.toString() + " - remoteViewId = " + remoteViewId
    }

}
