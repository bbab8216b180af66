/*
 * Passes each NumberPicker selection to the composer: the TelecomAddress at the new index and the
 * composer's current addressable, cast to AddressableReference.
 */
package com.ixrivik.android.fragment.dialogs

import android.widget.NumberPicker
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.TelecomAddress

class AddressPickerValueChangeListener(val list: List<TelecomAddress>) :
    NumberPicker.OnValueChangeListener {
    override fun onValueChange(numberPicker: NumberPicker?, oldValue: Int, newValue: Int) {
        // newValue indexes list directly, so the picker's value range must stay within list
        // indices.
        DialogFullScreenEmailComposer.getExactAddressSelected(
            list[newValue],
            DialogFullScreenEmailComposer.me.addressable as AddressableReference
        )
    }
}
