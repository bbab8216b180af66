/*
 * Fills a spinner with every constant of the enum type that a subclass returns from getEnumType,
 * in the enum's declaration order.
 */
package com.ixrivik.android.view.spinner

import android.content.Context
import android.util.AttributeSet
import android.widget.AdapterView
import java.util.Arrays

/**
 * Showing an Enum inside a Spinner.
 * Sets its values based on the enum constants.
 */
abstract class SimpleEnumSpinner<T : Enum<T>> :
        BaseSpinner<T>,
        AdapterView.OnItemSelectedListener {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    protected override fun initAllItems(): List<T> {
        // For an enum with three constants this returns those three in a fixed-size list, which
        // cannot be grown or shrunk in place.
        return Arrays.asList(*getEnumType().enumConstants)
    }

    protected abstract fun getEnumType(): Class<T>
}
