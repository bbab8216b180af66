/*
 * Spinner for choosing a Person.Gender value, built on SimpleEnumSpinner, with getEnumType naming
 * the enum. Assigning genderChangedListener stores it and also registers it with the base class as
 * the item-changed listener.
 */
package com.ixrivik.android.view.spinner

import android.content.Context
import android.util.AttributeSet

import com.ixrivik.restclient.model.Person

class SpinnerPersonGender : SimpleEnumSpinner<Person.Gender> {

    constructor(activityContext: Context) : super(activityContext)

    constructor(activityContext: Context, attrs: AttributeSet) : super(activityContext, attrs)

    var genderChangedListener: OnGenderChangedListener? = null
        set(genderChangedListener) {
            field = genderChangedListener
            super.setOnItemChangedListener(genderChangedListener)
        }

    override fun getEnumType() = Person.Gender::class.java

    interface OnGenderChangedListener : OnItemChangedListener<Person.Gender>
}
