/*
 * Only supplies DarkModeType as the enum class; both constructors pass straight through to
 * SimpleEnumSpinner.
 */
package com.ixrivik.android.view.spinner

import android.content.Context
import android.util.AttributeSet
import com.ixrivik.android.enums.DarkModeType

/**
 * Items are all DarkModeType constants in declaration order.
 */
class SpinnerDarkMode : SimpleEnumSpinner<DarkModeType> {
    constructor(activityContext: Context) : super(activityContext)

    constructor(activityContext: Context, attrs: AttributeSet) : super(activityContext, attrs)

    protected override fun getEnumType(): Class<DarkModeType> = DarkModeType::class.java
}
