/*
 * Both constructors inflate the layout during the superclass's construction, so
 * getViewHolderResource runs before any subclass property is initialised and must not depend on
 * one.
 */
package com.ixrivik.android.view.viewholder

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A list row that is its own view: it inflates [getViewHolderResource] into itself and shows one
 * [item] through [loadData]. The adapter sets [item] and [position].
 */
abstract class BaseViewHolder<T> : FrameLayout {

    /**
     * Null until the first set; the public item property adds the non-null check on read.
     */
    private var boundItem: T? = null

    /**
     * Throws when read before an item was set.
     */
    var item: T
        get() = boundItem!!
        set(value) {
            boundItem = value
        }

    /**
     * -1 while the row is not part of a list.
     */
    var position: Int = -1

    constructor(context: Context) : super(context) {
        inflate(context, getViewHolderResource(), this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, getViewHolderResource(), this)
    }

    abstract fun getViewHolderResource(): Int

    /**
     * Called with the item to show; it reads the views inflated from getViewHolderResource.
     */
    abstract fun loadData(item: T)
}
