/*
 * setExpanded switches onMeasure between normal measuring and measuring against a very large
 * AT_MOST height. When expanded, the measured height is stored in the layout params, so the parent
 * gives the grid room for all its rows instead of a scrolling window.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * GridView that, when expanded, is as high as all its rows, so it can sit inside a scroll view.
 */
open class ExpandableHeightGridView : GridView {

    private var expanded = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (expanded) {
            // The largest size a measure spec holds, so every row is measured.
            val expandSpec = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
            super.onMeasure(widthMeasureSpec, expandSpec)
            // With no layout params yet, only the measured size is set for this pass.
            layoutParams?.height = measuredHeight
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
