/*
 * Lets a row whose item is both Addressable and ITelecomAddressable fill its telecom sections from
 * a single object. The subclass supplies that object through getAddressable, and addTelecomInfo
 * passes it twice: once as the source of addresses and once as the addressable handed on to the
 * row lists.
 */
package com.ixrivik.android.recycler.viewholder.telecom

import android.view.View

import androidx.fragment.app.FragmentActivity

import com.ixrivik.android.interfaces.EmailComposerListener
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.restclient.interfaces.ITelecomAddressable
import com.ixrivik.restclient.model.Addressable

abstract class BaseAddressableTelecomInfoViewHolder<T>(rootView: View) : BaseTelecomInfoViewHolder<T>(rootView)
        where T : Addressable, T : ITelecomAddressable {

    fun addTelecomInfo(emailComposerListener: EmailComposerListener,
                       messageListener: MessageListener,
                       activity: FragmentActivity) {
        val addressable = getAddressable()
        this.addTelecomInfo(addressable, addressable, emailComposerListener, messageListener, activity)
    }

    protected abstract fun getAddressable(): T

}
