/*
 * Turns a favourites entry into an AddressableInfo. The entry's addressable becomes an
 * AddressableReference with its icon id, and the optional presence data becomes an
 * AddressablePresenceInfo. A null entry makes require throw.
 */
package com.ixrivik.android.server.util

import com.ixrivik.android.server.model.FavouritesItem
import com.ixrivik.restclient.model.AddressableInfo
import com.ixrivik.restclient.model.AddressablePresenceInfo
import com.ixrivik.restclient.model.AddressableReference

object FavouritesApiUtils {
    fun convertToAddressableInfo(favouritesItem: FavouritesItem?): AddressableInfo {
        require(favouritesItem != null)

        val addressableReference = AddressableReference(favouritesItem.addressable.oid, AddressableReference.getAddressableType(favouritesItem.addressable.objectType), favouritesItem.addressable.commonName).apply {
            iconId = favouritesItem.addressable.iconId
        }
        // Presence info stays null when the entry has none, and that null is passed on to
        // AddressableInfo.
        val addressablePresenceInfo = favouritesItem.presenceInfo?.let { presenceInfoObject -> AddressablePresenceInfo(presenceInfoObject.status, presenceInfoObject.message, presenceInfoObject.busy) }
        val addressableInfo = AddressableInfo(favouritesItem.commonName, addressableReference, addressablePresenceInfo)

        return addressableInfo
    }
}
