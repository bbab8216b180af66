/*
 * A spinner whose choices are every TelecomAddress.TelecomType constant except UNKNOWN.
 * getEnumType supplies the enum class, initAllItems builds the list from its constants, and
 * setTelecomTypeChangedListener passes a typed listener to the base change-listener hook.
 */
package com.ixrivik.android.view.spinner

import android.content.Context
import android.util.AttributeSet
import com.ixrivik.restclient.model.TelecomAddress

class SpinnerTelecomType : SimpleEnumSpinner<TelecomAddress.TelecomType> {
    constructor(activityContext: Context) : super(activityContext)
    constructor(activityContext: Context, attrs: AttributeSet) : super(activityContext, attrs)

    override fun getEnumType(): Class<TelecomAddress.TelecomType> {
        return TelecomAddress.TelecomType::class.java
    }

    fun setTelecomTypeChangedListener(telecomTypeChangedListener: OnTelecomTypeChangedListener) {
        super.setOnItemChangedListener(telecomTypeChangedListener)
    }

    interface OnTelecomTypeChangedListener : BaseSpinner.OnItemChangedListener<TelecomAddress.TelecomType>

    override fun initAllItems(): List<TelecomAddress.TelecomType> {
        val allItems: MutableList<TelecomAddress.TelecomType> = ArrayList()
        allItems.addAll(getEnumType().enumConstants.asList())
        /**
         * UNKNOWN is removed so it never appears as a choice; enum constants are unique, so one
         * remove call takes it out completely.
         */
        allItems.remove(TelecomAddress.TelecomType.UNKNOWN)
        return allItems
    }
}
