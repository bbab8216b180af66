/*
 * Base for the avatar target types: holds the addressable reference and derives avatarIconId from
 * it.
 */
package com.ixrivik.android.avatar

import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.util.Objects

abstract class AddressableAvatarView protected constructor(addressableReference: AddressableReference) {

    val addressableReference: AddressableReference = Objects.requireNonNull(addressableReference)

    /**
     * A reference without an avatar gets "DEFAULT_ICON_ID_" followed by its addressable type name,
     * so all such references of one type share one id.
     */
    val avatarIconId: String
        get() = if (addressableReference.hasAvatar())
            addressableReference.iconId
        else
            "DEFAULT_ICON_ID_${addressableReference.addressableType.name}"

    override fun toString(): String {
        return javaClass.simpleName +
                "[" + addressableReference.commonName + " & iconId " + avatarIconId + "]"
    }

}
