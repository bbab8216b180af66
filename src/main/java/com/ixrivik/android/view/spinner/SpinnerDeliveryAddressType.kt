/*
 * Offers DeliveryAddress.AddressType values in a spinner by returning that enum class to
 * SimpleEnumSpinner through getEnumType. setAddressTypeChangedListener accepts only the narrowed
 * listener type and hands it to the base setter.
 */
package com.ixrivik.android.view.spinner

import android.content.Context
import android.util.AttributeSet

import com.ixrivik.restclient.model.DeliveryAddress

class SpinnerDeliveryAddressType : SimpleEnumSpinner<DeliveryAddress.AddressType> {

    override fun getEnumType(): Class<DeliveryAddress.AddressType> {
        return DeliveryAddress.AddressType::class.java
    }

    constructor(pActivityContext: Context) : super(pActivityContext)

    constructor(pActivityContext: Context, pAttrs: AttributeSet) : super(pActivityContext, pAttrs)

    fun setAddressTypeChangedListener(addressTypeChangedListener: OnAddressTypeChangedListener) {
        super.setOnItemChangedListener(addressTypeChangedListener)
    }

    /**
     * A marker type that fixes the item type to AddressType and declares nothing of its own.
     */
    interface OnAddressTypeChangedListener : OnItemChangedListener<DeliveryAddress.AddressType>
}
