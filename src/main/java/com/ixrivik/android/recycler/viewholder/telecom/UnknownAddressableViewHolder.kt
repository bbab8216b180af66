/*
 * Holder for an addressable of unknown kind. It only supplies the UnknownAddressable from a
 * TelecomInfoUnknownAddressable item and leaves all binding to the base class.
 */
package com.ixrivik.android.recycler.viewholder.telecom

import android.view.View
import com.ixrivik.android.model.TelecomInfoUnknownAddressable
import com.ixrivik.restclient.model.UnknownAddressable

class UnknownAddressableViewHolder(rootView: View) :
        BaseAddressableTelecomInfoViewHolder<UnknownAddressable>(rootView) {

    override fun getAddressable(): UnknownAddressable =
            (item as TelecomInfoUnknownAddressable).unknownAddressable
}
