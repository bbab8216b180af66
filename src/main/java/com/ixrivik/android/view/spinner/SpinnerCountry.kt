/*
 * Offers the Country enum values in a spinner by returning their class from getEnumType to
 * SimpleEnumSpinner. Listener registration is narrowed to OnCountryChangedListener and forwarded
 * to the base setOnItemChangedListener.
 */
package com.ixrivik.android.view.spinner

import android.content.Context
import android.util.AttributeSet

import com.ixrivik.restclient.model.Country

class SpinnerCountry : SimpleEnumSpinner<Country> {

    override fun getEnumType(): Class<Country> {
        return Country::class.java
    }

    constructor(pActivityContext: Context) : super(pActivityContext)

    constructor(pActivityContext: Context, pAttrs: AttributeSet) : super(pActivityContext, pAttrs)

    fun setCountryChangedListener(countryChangedListener: OnCountryChangedListener) {
        super.setOnItemChangedListener(countryChangedListener)
    }

    /**
     * Redeclares onItemChanged with the same nullable Country parameter and adds no new members.
     */
    interface OnCountryChangedListener : OnItemChangedListener<Country> {
        override fun onItemChanged(item: Country?)
    }
}
