/*
 * Ties an addressable reference to the ImageView that shows its avatar; toString adds the view's
 * hash code so separate views can be told apart in logs.
 */
package com.ixrivik.android.avatar

import android.widget.ImageView
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.util.Objects

class AddressableAvatarImageView(
    addressableReference: AddressableReference,
    imageView: ImageView
) : AddressableAvatarView(addressableReference) {

    val imageView: ImageView = Objects.requireNonNull(imageView)

    override fun toString(): String {
        return super.toString() + " - imageView = " + imageView.hashCode()
    }

}
