/*
 * Lays out child views left to right in rows, moving to a new row when the next child would not
 * fit in the available width, with configurable gaps between children and between rows. onMeasure
 * measures every non-GONE child, groups them into RowMeasurement rows and sizes the view from the
 * row totals plus padding. onLayout then walks the same children in the same order, repeating the
 * wrap check against the measured width and using the stored row heights to move down. Subclasses
 * add and remove children through the protected helpers, which keep a count and report it to a
 * callback registered with init.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.ixrivik.android.R
import java.util.Collections
import kotlin.math.max

open class FlowView(context: Context, attrs: AttributeSet) : ViewGroup(context, attrs) {
    /**
     * Default gaps in pixels, used when the RowLayout styled attributes leave horizontalSpacing or
     * verticalSpacing unset.
     */
    val DEFAULT_HORIZONTAL_SPACING = 5
    val DEFAULT_VERTICAL_SPACING = 5

    private val horizontalSpacing: Int
    private val verticalSpacing: Int
    /**
     * Rebuilt from scratch on every measure pass; currentRows is a read-only view of this same
     * list, so onLayout sees the rows of the latest measure.
     */
    private val rows = mutableListOf<RowMeasurement>()
    private var currentRows = listOf<RowMeasurement>()
    /**
     * Only assigned inside onMeasure, which always creates at least one row before any child is
     * added.
     */
    private lateinit var currentRow: RowMeasurement
    private var callback: CallbackChildCountChanged? = null

    /**
     * Counts only children added or removed through the helpers below; views added with addView
     * directly are not counted.
     */
    protected var childrenCount = 0

    init {
        context.obtainStyledAttributes(attrs, R.styleable.RowLayout).apply {
            horizontalSpacing = getDimensionPixelSize(R.styleable.RowLayout_horizontalSpacing, DEFAULT_HORIZONTAL_SPACING)
            verticalSpacing = getDimensionPixelSize(R.styleable.RowLayout_verticalSpacing, DEFAULT_VERTICAL_SPACING)
        }.recycle()
    }

    /**
     * GONE children are skipped in both measure and layout, so they take no space and the two
     * passes see the same order of children.
     */
    private val layoutChildren: List<View>
        get() {
            val children = mutableListOf<View>()
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.visibility != GONE) {
                    children.add(child)
                }
            }

            return children
        }

    protected val verticalPadding: Int
        get() = paddingTop + paddingBottom

    protected val horizontalPadding: Int
        get() = paddingLeft + paddingRight

    /**
     * Must be called before any add or remove helper, since those dereference callback with !! and
     * throw if it was never set.
     */
    protected fun init(callback: CallbackChildCountChanged) {
        this.callback = callback
    }

    protected fun addChildView(child: View) {
        addView(child)
        childrenCount++
        callback!!.childCountChanged(childrenCount)
    }

    protected fun removeChildView(child: View) {
        removeView(child)
        childrenCount--
        callback!!.childCountChanged(childrenCount)
    }

    protected fun removeAllChildViews() {
        removeAllViews()
        // Reset to zero rather than decremented, since removeAllViews drops every child at once.
        childrenCount = 0
        callback!!.childCountChanged(childrenCount)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // Space left for children after padding; for example a 300px spec with 10px padding on
        // each side leaves 280.
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding
        val maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding

        rows.clear()
        currentRow = RowMeasurement(maxWidth, widthMode)
        rows.add(currentRow)

        for (child in layoutChildren) {
            val layoutParams = child.layoutParams
            child.measure(createChildMeasureSpec(layoutParams.width, maxWidth, widthMode), createChildMeasureSpec(layoutParams.height, maxHeight, heightMode))

            val width = child.measuredWidth
            val height = child.measuredHeight

            // Wraps before adding, so a child wider than maxWidth still lands alone on its own row
            // rather than being dropped.
            if (currentRow.wouldExceedMax(width)) {
                currentRow = RowMeasurement(maxWidth, widthMode)
                rows.add(currentRow)
            }

            currentRow.addChildDimensions(width, height)
        }

        var totalHeight = 0
        var totalWidth = 0
        // Vertical spacing goes only between rows: rows 30 and 20 high with spacing 5 give 30 + 5
        // + 20 = 55.
        for (i in rows.indices) {
            val row = rows[i]
            totalHeight += row.height
            if (i < rows.size - 1) {
                totalHeight += verticalSpacing
            }

            totalWidth = max(totalWidth, row.width)
        }

        // With an EXACTLY spec the parent's size wins; otherwise the view wraps the widest row and
        // the summed row heights plus padding.
        val width = if (widthMode == MeasureSpec.EXACTLY) MeasureSpec.getSize(widthMeasureSpec) else totalWidth + horizontalPadding
        val height = if (heightMode == MeasureSpec.EXACTLY) MeasureSpec.getSize(heightMeasureSpec) else totalHeight + verticalPadding

        setMeasuredDimension(width, height)

        currentRows = Collections.unmodifiableList(rows)
    }

    /**
     * MATCH_PARENT becomes the full available size exactly, WRAP_CONTENT becomes at most that size
     * (or unbounded if the parent is unbounded), and a fixed size is passed through exactly.
     */
    private fun createChildMeasureSpec(childLayoutParam: Int, maxSize: Int, parentMode: Int): Int {
        return if (childLayoutParam == ViewGroup.LayoutParams.MATCH_PARENT)
            MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.EXACTLY)
        else if (childLayoutParam == ViewGroup.LayoutParams.WRAP_CONTENT)
            MeasureSpec.makeMeasureSpec(maxSize, if (parentMode == MeasureSpec.UNSPECIFIED) MeasureSpec.UNSPECIFIED else MeasureSpec.AT_MOST)
        else MeasureSpec.makeMeasureSpec(childLayoutParam, MeasureSpec.EXACTLY)
    }

    override fun onLayout(changed: Boolean, leftPosition: Int, topPosition: Int, rightPosition: Int, bottomPosition: Int) {
        val maxPosition = measuredWidth - paddingRight
        var leftPadding = paddingLeft
        var topPadding = paddingTop
        val rowIterator = currentRows.iterator()
        // Nothing to lay out before the first measure pass
        if (!rowIterator.hasNext()) {
            return
        }
        var currentRow = rowIterator.next()
        for (child in layoutChildren) {
            val width = child.measuredWidth
            val height = child.measuredHeight
            // Wraps when the child's right edge would pass the inner right edge, mirroring the row
            // breaks chosen in onMeasure.
            if (leftPadding + width > maxPosition) {
                leftPadding = paddingLeft
                // Moves down by the finished row's height plus the row gap before switching to the
                // next measured row.
                topPadding += currentRow.height + verticalSpacing
                if (rowIterator.hasNext()) {
                    currentRow = rowIterator.next()
                }
            }

            child.layout(leftPadding, topPadding, leftPadding + width, topPadding + height)
            leftPadding += width + horizontalSpacing
        }
    }

    /**
     * Accumulates one row's width and tallest child height; in UNSPECIFIED width mode it never
     * reports overflow, so every child stays on one row.
     */
    private inner class RowMeasurement internal constructor(private val maxWidth: Int, private val widthMode: Int) {
        var height: Int = 0
            private set
        var width: Int = 0
            private set

        internal fun wouldExceedMax(childWidth: Int): Boolean {
            return widthMode != MeasureSpec.UNSPECIFIED && getNewWidth(childWidth) > maxWidth
        }

        internal fun addChildDimensions(childWidth: Int, childHeight: Int) {
            width = getNewWidth(childWidth)
            height = max(height, childHeight)
        }

        /**
         * The first child adds only its own width; later ones add a gap too, so a row 100 wide
         * with spacing 5 and a 40-wide child becomes 145.
         */
        private fun getNewWidth(childWidth: Int): Int {
            return if (width != 0) childWidth + (width + horizontalSpacing) else childWidth
        }
    }

    interface CallbackChildCountChanged {
        fun childCountChanged(count: Int)
    }
}
