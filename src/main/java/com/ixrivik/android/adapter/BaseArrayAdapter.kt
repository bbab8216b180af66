/*
 * Turns each list item into a BaseViewHolder row. getView reuses the recycled row or asks the
 * subclass for a new one through getNewView, then binds the item through setViewHolderData. It
 * records the holder under its position so that getViewHolder can find it later.
 */
package com.ixrivik.android.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.ixrivik.android.R
import com.ixrivik.android.view.viewholder.BaseViewHolder

/**
 * ArrayAdapter whose rows are [BaseViewHolder]s; the holder last bound to each position is kept in
 * [allViewHolders].
 *
 * Module: com.ixrivik.android.adapter
 */

abstract class BaseArrayAdapter<T, V : BaseViewHolder<T>>(context: Context, items: List<T>) : ArrayAdapter<T>(context, 0, items) {

    val allViewHolders = mutableMapOf<Int, V>()

    @Suppress("UNCHECKED_CAST")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): V {
        // convertView is taken to be a holder that getNewView created earlier, so a recycled row
        // is rebound rather than inflated again.
        val holder = setViewHolderData(position, convertView as V? ?: getNewView(position, context))
        allViewHolders[position] = holder
        return holder
    }

    /**
     * Binds the item at [position] to [holder]; the first row gets the top padding of
     * [getTopMarginDimenResForFirstItem].
     */
    fun setViewHolderData(position: Int, holder: V): V {
        val item = getItem(position) as T
        holder.item = item
        holder.position = position
        // Padding is reset on every bind. A recycled former first row that is now bound at
        // position 5 gets a top of 0 again.
        val top = if (position == 0) context.resources.getDimensionPixelSize(getTopMarginDimenResForFirstItem()) else 0
        holder.setPadding(holder.paddingLeft, top, holder.paddingRight, holder.paddingBottom)
        holder.loadData(item)
        return holder
    }

    fun getViewHolder(position: Int): V = allViewHolders[position]!!

    open fun getTopMarginDimenResForFirstItem(): Int = R.dimen.padding_zero

    protected abstract fun getNewView(position: Int, activityContext: Context): V
}
