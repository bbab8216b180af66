/*
 * Binds a row for an X1Object. After the base class's addTelecomInfo fills the shared parts, the
 * object's common name is written to its name view. No address view is set, unlike the
 * organisation and person holders.
 */
package com.ixrivik.android.recycler.viewholder.telecom

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.EmailComposerListener
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.TelecomInfoX1Object
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.X1Object

class X1ObjectViewHolder(rootView: View) :
        BaseAddressableTelecomInfoViewHolder<X1Object>(rootView) {

    /**
     * The cast throws ClassCastException unless the bound item is a TelecomInfoX1Object.
     */
    override fun getAddressable(): X1Object =
            (item as TelecomInfoX1Object).x1Object

    override fun addTelecomInfo(x1Object: X1Object, addressable: Addressable, emailComposerListener: EmailComposerListener, messageListener: MessageListener, activity: FragmentActivity) {
        super.addTelecomInfo(x1Object, addressable, emailComposerListener, messageListener, activity)
        val tv: TextView = itemView.findViewById(R.id.tvX1ObjectName)
        tv.text = x1Object.commonName
    }
}
