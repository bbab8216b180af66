/*
 * Spinner for choosing a Person.PersonTitle value, built on SimpleEnumSpinner, with getEnumType
 * naming the enum. Assigning titleChangedListener stores it and also registers it with the base
 * class as the item-changed listener.
 */
package com.ixrivik.android.view.spinner

import android.content.Context
import android.util.AttributeSet

import com.ixrivik.restclient.model.Person

class SpinnerPersonTitle : SimpleEnumSpinner<Person.PersonTitle> {

    constructor(activityContext: Context) : super(activityContext)

    constructor(activityContext: Context, attrs: AttributeSet) : super(activityContext, attrs)

    var titleChangedListener: OnTitleChangedListener? = null
        set(titleChangedListener) {
            field = titleChangedListener
            super.setOnItemChangedListener(titleChangedListener)
        }

    override fun getEnumType() = Person.PersonTitle::class.java

    interface OnTitleChangedListener : OnItemChangedListener<Person.PersonTitle>
}
